/*
 * Wraps an AdPie banner as a BaseAdView. On the first call, load builds the view from
 * "adpie.banner.id" and centres it in this container. Before each load it initialises the shared
 * AdPieSDK singleton with "adpie.app.id" if that is still needed. The listener maps loaded and
 * failed results to the base notifications. Pause and resume do nothing.
 */
package com.zensatia.ads.mediation.adapter;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.gomfactory.adpie.sdk.AdPieSDK;
import com.gomfactory.adpie.sdk.AdView;
import com.zensatia.ads.mediation.AdContext;

public class AdpieAdView extends BaseAdView {
	private AdView adView = null;

	public AdpieAdView(Context context) {
		super(context);
	}

	public void initView(AdContext adctx) {
		// The slot id is fixed once the view exists; later contexts are used only for the app id.
		String slotId = adctx.getLocalExtraValue("adpie.banner.id");

		adView = new AdView(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		adView.setLayoutParams(params);
		adView.setSlotId(slotId);

		adView.setAdListener(new AdView.AdListener() {

			public void onAdLoaded() {
				notifyLoaded();
			}

			@Override
			public void onAdFailedToLoad(int errCode) {
				notifyFailed();
			}

			@Override
			public void onAdClicked() {
			}
		});
		
		setGravity(Gravity.CENTER);
		addView(adView);
	}


	@Override
	public void load(AdContext adctx) {
		if (adView == null) {
			initView(adctx);
		}
		bringAdViewToFront();
		
		// Initialisation runs only while the singleton reports it is not initialised, and load is
		// called in both branches right after.
		if (!AdPieSDK.getInstance().isInitialized()) {
			String appId = adctx.getLocalExtraValue("adpie.app.id");			
			AdPieSDK.getInstance().initialize(getContext(), appId);
			
			adView.load();
		}else {
			adView.load();
		}
		notifyRequest();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			// The view leaves the layout before it is destroyed, and the field is nulled so a
			// later load rebuilds it.
			removeView(adView) ;
			adView.destroy();
			adView = null;
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

}

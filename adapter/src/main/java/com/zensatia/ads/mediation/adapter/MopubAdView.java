/*
 * Wraps a MoPub banner as a BaseAdView. On the first call, load builds the view with the ad unit
 * from "mopub.banner.id". Each load then makes the banner the only child of this container, starts
 * loading and reports the request. When the banner loads, the listener brings it to the front
 * before reporting success. Pause and resume do nothing.
 */
package com.zensatia.ads.mediation.adapter;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.zensatia.ads.mediation.AdContext;

public class MopubAdView extends BaseAdView {
	private MoPubView adView = null;

	public MopubAdView(Context context) {
		super(context);
	}

	private void initView(AdContext adctx) {

		String slotId = adctx.getLocalExtraValue("mopub.banner.id");

		adView = new MoPubView(getContext());

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		adView.setLayoutParams(params);
		adView.setAdUnitId(slotId);
		
		// The container's gravity is set here, during initialisation, not in the constructor.
		setGravity(Gravity.CENTER);
		adView.setBannerAdListener(new MoPubView.BannerAdListener() {
			
			@Override
			public void onBannerLoaded(MoPubView banner) {
				// The banner is brought to the front only when it has loaded, not when the request
				// is made.
				bringAdViewToFront();
				notifyLoaded();
			}
			
			@Override
			public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
				notifyFailed();
			}
			
			@Override
			public void onBannerClicked(MoPubView banner) {
			}
			
			@Override
			public void onBannerExpanded(MoPubView banner) {
			}
			
			@Override
			public void onBannerCollapsed(MoPubView banner) {
			}
		});
	}

	@Override
	public void load(AdContext adctx) {

		if (adView == null) {
			initView(adctx);
		}	
		
		// Clearing the children first keeps repeated loads from adding a view that already has a
		// parent, which Android rejects with IllegalStateException.
		removeAllViews();
		addView(adView);
		adView.loadAd();
		notifyRequest();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			// After destroy the field is nulled, so the next load creates a new MoPubView.
			removeView(adView);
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

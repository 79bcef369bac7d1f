/*
 * Wraps an AdFit banner as a BaseAdView. On the first call, load builds the banner and reads its
 * client id from the local extra "adfit.banner.id"; every call then starts a load and reports the
 * request. The SDK listener reports success or failure back through notifyLoaded and notifyFailed.
 * Pause, resume and destroy are forwarded only while the banner exists, and destroy clears the
 * field so the next load builds a new banner.
 */
package com.zensatia.ads.mediation.adapter;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;
import com.zensatia.ads.mediation.AdContext;

public class AdfitAdView extends BaseAdView {
	private BannerAdView adView = null;

	public AdfitAdView(Context context) {
		super(context);
	}


	public void initView(AdContext adctx) {
		adView = new BannerAdView(getContext());
        // Software rendering is applied only on API level 19 exactly; every other level keeps the
        // default layer type.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		adView.setLayoutParams(params);		
		adView.setAdListener(new AdListener() {
			
			@Override
			public void onAdLoaded() {
				notifyLoaded();
			}
			
			// The error code is dropped, so every failure is reported the same way.
			@Override
			public void onAdFailed(int errorCode) {
			      notifyFailed();				
			}
			
			@Override
			public void onAdClicked() {

			}
		});
		
		// Read once, when the view is built; later load calls with other extras keep this id.
		String slotId = adctx.getLocalExtraValue("adfit.banner.id");
		adView.setClientId(slotId);
		adView.setVisibility(View.VISIBLE);
		
		addView(adView);
	}

	@Override
	public void load(AdContext adctx) {
		// The banner is built lazily, so a load after onDestroy starts over with a fresh view and
		// listener.
		if (adView == null) {
			initView(adctx);
		}	
		bringAdViewToFront();
		adView.loadAd();
		notifyRequest();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
			removeView(adView);
			adView = null;
		}		
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void onResume() {		
		if (adView != null) {
			adView.resume();
		}
	}

}

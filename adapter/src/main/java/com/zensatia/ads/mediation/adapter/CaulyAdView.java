/*
 * Wraps a Cauly banner that stays GONE until a chargeable ad arrives. load stores the context,
 * builds the view once and asks the SDK to reload. Received ads that are not chargeable are
 * reported as failures. While no ad has been received, onResume tears the view down and rebuilds
 * it from the stored context before resuming.
 */
package com.zensatia.ads.mediation.adapter;

import android.content.Context;
import android.view.View;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdViewListener;
import com.zensatia.ads.mediation.AdContext;

public class CaulyAdView extends BaseAdView {
	private com.fsn.cauly.CaulyAdView adView = null;
	private boolean isAdAvailable;
	private AdContext adctx;
	
	public CaulyAdView(Context context) {
		super(context);
	}

	public void initView(AdContext adctx) {
		String slotId = adctx.getLocalExtraValue("cauly.banner.id");
		
		// Dynamic reload is off, so new banners come only from the reload call in load; height is
		// proportional and no transition effect is used.
		CaulyAdInfo adInfo = new CaulyAdInfoBuilder(slotId)
        .effect("None")
        .bannerHeight("Proportional")
        .dynamicReloadInterval(false)
        .build();
		
		adView = new com.fsn.cauly.CaulyAdView(getContext());
		adView.setAdInfo(adInfo);
		adView.setVisibility(View.GONE);
		
		adView.setAdViewListener(new CaulyAdViewListener() {
			@Override
			public void onReceiveAd(com.fsn.cauly.CaulyAdView v, boolean isChargeableAd) {
				// This is set before the chargeable check, so even a non-chargeable ad stops the
				// rebuild in onResume; nothing in this class clears it again.
				isAdAvailable = true;
				if (isChargeableAd) {
					// If making the view visible throws, the ad is reported as failed instead of
					// loaded.
					try{
						if (adView != null) {
							adView.setVisibility(View.VISIBLE);
						}
						notifyLoaded();						
					}catch(Exception e){
						notifyFailed();	
					}												
				}else {
					notifyFailed();
				}
			}
			
			@Override
			public void onFailedToReceiveAd(com.fsn.cauly.CaulyAdView v, int errorCode, String errorMsg) {
				notifyFailed();
			}
			
			@Override
			public void onShowLandingScreen(com.fsn.cauly.CaulyAdView v) {
			}
			
			@Override
			public void onCloseLandingScreen(com.fsn.cauly.CaulyAdView v) {
			}
		});
		
		addView(adView);
	}
	
	@Override
	public void load(AdContext adctx) {
		// Stored so that onResume can rebuild the view with the same extras.
		this.adctx = adctx;
		if (adView == null) {
			initView(adctx);
		}
		bringAdViewToFront();
		adView.reload();
		notifyRequest();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			// The view is hidden and paused before it is removed and destroyed.
			adView.setVisibility(View.GONE);
			adView.pause();
			removeView(adView);
			adView.destroy();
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
			// no ad received yet: rebuild the view before resuming
			if (isAdAvailable == false) {
				// The rebuilt view is added hidden and is only resumed here; no new request is
				// made until the next load.
				removeView(adView);
				adView.destroy();
				adView = null;
				initView(adctx);
			}
			adView.resume();
		}
	}

}

/*
 * Drives an AdPie interstitial. requestInterstitial creates the ad on the first call, initialises
 * the AdPie SDK when it is not yet ready, then loads and reports the request. The listener turns
 * loaded, failed, shown and dismissed events into the matching notifications. show only acts once
 * the SDK reports the ad as loaded. onDestroy clears the ad so the next request builds a new one.
 */
package com.zensatia.ads.mediation.adapter;

import android.content.Context;

import com.gomfactory.adpie.sdk.AdPieSDK;
import com.gomfactory.adpie.sdk.InterstitialAd;
import com.zensatia.ads.mediation.AdContext;

public class AdpieInterstitial extends BaseInterstitial {
	private InterstitialAd interstitial = null;

	public void initAdPieInterstitial(Context context, AdContext adctx) {
		// The extra key must match the configured name exactly as it is spelled here.
		String slotId = adctx.getLocalExtraValue("adpie.interstital.id");

		interstitial = new InterstitialAd(context, slotId);

		interstitial.setAdListener(new InterstitialAd.InterstitialAdListener() {

			@Override
			public void onAdLoaded() {
				notifyLoaded();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				notifyFailed();
			}

			@Override
			public void onAdShown() {
				notifyShown();
			}

			@Override
			public void onAdClicked() {
			}

			@Override
			public void onAdDismissed() {
				notifyDismissed();
			}
		});
	}


	@Override
	public void requestInterstitial(Context context, AdContext adctx) {
		// Only the context and slot of the first request are used to build the ad; later calls
		// reuse it.
		if (interstitial == null) {
			initAdPieInterstitial(context, adctx);
		}
		
		if (!AdPieSDK.getInstance().isInitialized()) {
			String appId = adctx.getLocalExtraValue("adpie.app.id");
			AdPieSDK.getInstance().initialize(context, appId);
			interstitial.load();
		}else {
			interstitial.load();
		}
		notifyRequest();
	}


	@Override
	public void show() {
		// Before loading finishes, or after destroy, show does nothing and reports nothing.
		if (interstitial != null && interstitial.isLoaded()) {
			interstitial.show();
		}
	}


	@Override
	public void onDestroy() {
		if (interstitial != null) {
			interstitial.destroy();
			interstitial = null;
		}
	}


	@Override
	public void onPause() {
	}


	@Override
	public void onResume() {
	}

}

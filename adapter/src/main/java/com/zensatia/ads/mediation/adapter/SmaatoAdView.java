/*
 * Wraps a Smaato BannerView as a BaseAdView. On the first call, load builds the banner and sets
 * its publisher and adspace ids, parsed from the local extras "smaato.app.id" and
 * "smaato.banner.id". Each load then makes the banner the only child of this container, starts an
 * asynchronous download and reports the request. The listener checks the received banner's status
 * to report failure or success. Pause and resume do nothing.
 */
package com.zensatia.ads.mediation.adapter;

import android.content.Context;
import android.view.Gravity;

import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerView;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.bannerutilities.constant.BannerStatus;
import com.zensatia.ads.mediation.AdContext;

public class SmaatoAdView extends BaseAdView {

	protected BannerView adView;

	public SmaatoAdView(Context context) {
		super(context);
	}

	private void initView(AdContext adctx) {

		String appId = adctx.getLocalExtraValue("smaato.app.id");
		String slotId = adctx.getLocalExtraValue("smaato.banner.id");

		adView = new BannerView(getContext());

		// A non-numeric id makes Long.parseLong throw NumberFormatException, which leaves load
		// before notifyRequest is called.
		adView.getAdSettings().setPublisherId(Long.parseLong(appId));

		adView.getAdSettings().setAdspaceId(Long.parseLong(slotId));

		setGravity(Gravity.CENTER);
		adView.addAdListener(new AdListenerInterface(){
			@Override
			public void onReceiveAd(AdDownloaderInterface adDownloader,	ReceivedBannerInterface banner) {
				// Only the ERROR status counts as a failure; any other status is treated as loaded
				// and the banner is brought to the front.
				if (banner.getStatus() == BannerStatus.ERROR) {
					notifyFailed();					
				}else {
					bringAdViewToFront();
					notifyLoaded();
				}
			}
		});
	}

	@Override
	public void load(AdContext adctx) {
		if (adView == null) {
			initView(adctx);
		}	
		// Clearing the children first means a repeat load never adds a banner that already has a
		// parent.
		removeAllViews();
		addView(adView);
		adView.asyncLoadNewBanner();
		notifyRequest();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			// The banner is only removed and dropped; the next load builds a new one with fresh
			// settings.
			removeView(adView);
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

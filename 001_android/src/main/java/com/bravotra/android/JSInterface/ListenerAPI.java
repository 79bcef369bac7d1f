package com.bravotra.android.JSInterface;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.Ads.NativeInner;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.utils.BravoTraRunnable;

public class ListenerAPI {

	Context mContext;
	
	
	Handler mMainHandler;

	

	/**
	 * The context is handed to every BravoTraRunnable this class posts. Listener callbacks run on
	 * the thread of the handler given here.
	 */
	public ListenerAPI(Context mContext, Handler thread) {
		this.mContext = mContext;
		this.mMainHandler = thread;
	}
	
	
	
	@JavascriptInterface
	public void bannerFailed(String guid, final String reason){		
		DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerFailed("+guid+", "+reason+") ###");
		// Logging comes before the guid lookup, so the report queue records the event even when no
		// ad matches. A null reason from JavaScript is concatenated as the text "null" and does
		// not throw.
		ReportsQueueManager.getInstance().addEventLog("onBannerError: " + reason,
				"banner", ReportsQueueManager.getLineNumber());

		// Null when the guid is unknown, for example when the ad is already gone. The event then
		// ends here.
		final BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid); 
		
		if (bannerAd != null)
		{
			final BannerInner.BannerInnerListener listener = bannerAd.getListener();
			
			if (listener != null) {
				
				// WebView calls JavaScript interface methods on its own background thread, not the
				// UI thread. Posting moves the listener call onto the handler's thread. The ad and
				// listener are captured now, so a listener replaced before the post runs is not
				// the one called.
				mMainHandler.post(new BravoTraRunnable(mContext) {
					@Override
					public void bravoTraRun() {
						DLog.release("BravotraSDK", "dbg: >>>> ### onBannerLoadFailed("+reason+") ###");
						listener.onBannerLoadFailed(bannerAd, reason);
					}
				});
				
			}
		}
		
		
		
	}

	@JavascriptInterface
	public void bannerLoaded(String guid){
		DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerLoaded("+guid+") ###");
		ReportsQueueManager.getInstance().addEventLog("onBannerLoaded", "banner",
				ReportsQueueManager.getLineNumber());
		final BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
		
		if (bannerAd != null) {
			final BannerInner.BannerInnerListener listener = bannerAd.getListener();
			
			if (listener != null) {
				
				mMainHandler.post(new BravoTraRunnable(mContext) {
					@Override
					public void bravoTraRun() {
						DLog.release("BravotraSDK", "dbg: >>>> ### onBannerLoaded() ###");
						listener.onBannerLoaded(bannerAd);
					}
				});
				
			}
		}
	}

	@JavascriptInterface
	public void bannerShown(String guid) {
		DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerShown("+guid+") ###");
		ReportsQueueManager.getInstance().addEventLog("onBannerShown", "banner",
				ReportsQueueManager.getLineNumber());
		final BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
		
		if (bannerAd != null) {
			final BannerInner.BannerInnerListener listener = bannerAd.getListener();
			
			if (listener != null) {
				
				mMainHandler.post(new BravoTraRunnable(mContext) {
					@Override
					public void bravoTraRun() {
						DLog.release("BravotraSDK", "dbg: >>>> ### onBannerShown() ###");
						listener.onBannerShown(bannerAd);
					}
				});
				
			}
		}
	}

	@JavascriptInterface
	public void bannerClicked(String guid, final String url) {
		DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerClicked("+guid+") ###");
		ReportsQueueManager.getInstance().addEventLog("onBannerClicked", "banner",
				ReportsQueueManager.getLineNumber());
		final BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
		
		if (bannerAd != null) {
			final BannerInner.BannerInnerListener listener = bannerAd.getListener();
			
			if (listener != null) {
				
				mMainHandler.post(new BravoTraRunnable(mContext) {
					@Override
					public void bravoTraRun() {
						DLog.release("BravotraSDK", "dbg: >>>> ### onBannerClicked() ###");
						listener.onBannerClicked(bannerAd, url);
					}
				});
				
			}
		}
	}

	@JavascriptInterface
	public void bannerFinished(String guid) {
		DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerFinished("+guid+") ###");
		ReportsQueueManager.getInstance().addEventLog("onBannerFinished", "banner",
				ReportsQueueManager.getLineNumber());
		final BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
		
		if (bannerAd != null) {
			final BannerInner.BannerInnerListener listener = bannerAd.getListener();
			
			if (listener != null) {
				
				mMainHandler.post(new BravoTraRunnable(mContext) {
					@Override
					public void bravoTraRun() {
						DLog.release("BravotraSDK", "dbg: >>>> ### onBannerFinished() ###");
						listener.onBannerFinished(bannerAd);
					}
				});
				
			}
		}
	}

	@JavascriptInterface
	public void bannerClosed(String guid) {
		DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerClosed("+guid+") ###");
		ReportsQueueManager.getInstance().addEventLog("onBannerClosed", "banner",
				ReportsQueueManager.getLineNumber());
		final BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
		
		if (bannerAd != null) {
			final BannerInner.BannerInnerListener listener = bannerAd.getListener();
			
			if (listener != null) {
				
				mMainHandler.post(new BravoTraRunnable(mContext) {
					@Override
					public void bravoTraRun() {
						DLog.release("BravotraSDK", "dbg: >>>> ### onBannerClosed() ###");
						listener.onBannerClosed(bannerAd);
					}
				});
				
			}
		}
	}

	@JavascriptInterface
	public void interstitialFailed(String guid, final String reason) {
		DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialFailed("+guid+", "+reason+") ###");
		ReportsQueueManager.getInstance().addEventLog("onInterstitialError: " + reason,
				"interstitial", ReportsQueueManager.getLineNumber());
		final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid); 
		
		if (interstitialAd != null)
		{
			final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
			
			if (listener != null) {

				mMainHandler.post(new BravoTraRunnable(mContext) {
					@Override
					public void bravoTraRun() {
						DLog.release("BravotraSDK", "dbg: >>>> ### onInterstitialLoadFailed(" + reason + ") ###");
						listener.onInterstitialLoadFailed(interstitialAd, reason);
					}
				});
				
			}
		}
		
	}

	@JavascriptInterface
	public void interstitialLoaded(String guid, String response) {
		DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialLoaded("+guid+") ###");
		ReportsQueueManager.getInstance().addEventLog("onInterstitialLoaded", "interstitial",
				ReportsQueueManager.getLineNumber());
		final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
		
		if (interstitialAd != null) {
			// This runs on the JavaScript bridge thread, before the listener is notified on the
			// handler's thread. The ad therefore holds the response by the time
			// onInterstitialLoaded fires.
			interstitialAd.setAdResponse(response);
			
			final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
			
			if (listener != null) {

				mMainHandler.post(new BravoTraRunnable(mContext) {
					@Override
					public void bravoTraRun() {
						DLog.release("BravotraSDK", "dbg: >>>> ### onInterstitialLoaded() ###");
						listener.onInterstitialLoaded(interstitialAd);
					}
				});
				
			}
		}
		
	}

	@JavascriptInterface
	public void interstitialShown(String guid) {
		DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialShown("+guid+") ###");
		ReportsQueueManager.getInstance().addEventLog("onInterstitialShown", "interstitial",
				ReportsQueueManager.getLineNumber());
		final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
		
		if (interstitialAd != null) {
			final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
			
			if (listener != null) {

				mMainHandler.post(new BravoTraRunnable(mContext) {
					@Override
					public void bravoTraRun() {
						DLog.release("BravotraSDK", "dbg: >>>> ### onInterstitialShown() ###");
						listener.onInterstitialShown(interstitialAd);
					}
				});
				
			}
		}
		
	}

	@JavascriptInterface
	public void interstitialClicked(String guid, final String url) {
		DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialClicked("+guid+") ###");
		ReportsQueueManager.getInstance().addEventLog("onInterstitialClicked", "interstitial",
				ReportsQueueManager.getLineNumber());
		final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
		
		if (interstitialAd != null) {
			final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
			
			if (listener != null) {

				mMainHandler.post(new BravoTraRunnable(mContext) {
					@Override
					public void bravoTraRun() {
						DLog.release("BravotraSDK", "dbg: >>>> ### onInterstitialClicked() ###");
						listener.onInterstitialClicked(interstitialAd, url);
					}
				});
				
			}
		}
		
	}

	@JavascriptInterface
	public void interstitialFinished(String guid) {
		DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialFinished("+guid+") ###");
		ReportsQueueManager.getInstance().addEventLog("onInterstitialFinished", "interstitial",
				ReportsQueueManager.getLineNumber());
		final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
		
		if (interstitialAd != null) {
			final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
			
			if (listener != null) {

				mMainHandler.post(new BravoTraRunnable(mContext) {
					@Override
					public void bravoTraRun() {
						DLog.release("BravotraSDK", "dbg: >>>> ### onInterstitialFinished() ###");
						listener.onInterstitialFinished(interstitialAd);
					}
				});
				
			}
		}
		
	}

	@JavascriptInterface
	public void interstitialClosed(String guid) {
		DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialClosed("+guid+") ###");
		ReportsQueueManager.getInstance().addEventLog("onInterstitialClosed", "interstitial",
				ReportsQueueManager.getLineNumber());
		final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
		
		if (interstitialAd != null) {
			final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
			
			if (listener != null) {

				mMainHandler.post(new BravoTraRunnable(mContext) {
					@Override
					public void bravoTraRun() {
						DLog.release("BravotraSDK", "dbg: >>>> ### onInterstitialClosed() ###");
						listener.onInterstitialClosed(interstitialAd);
					}
				});
				
			}
		}
		
	}

	@JavascriptInterface
	public void nativeError(String guid, final String reason) {
		DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls nativeError("+guid+", "+reason+") ###");
		ReportsQueueManager.getInstance().addEventLog("onNativeError: " + reason, "native",
				ReportsQueueManager.getLineNumber());
		final NativeInner nativeAd = ControllerEngine.getNativeByGUID(guid);
		
		if (nativeAd != null) {
			final NativeInner.NativeInnerListener listener = nativeAd.getListener();
		
				if (listener != null) {

					mMainHandler.post(new BravoTraRunnable(mContext) {
						@Override
						public void bravoTraRun() {
							DLog.release("BravotraSDK", "dbg: >>>> ### onNativeLoadFailed(" + reason + ") ###");
							listener.onNativeLoadFailed(nativeAd, reason);
						}
					});
					
			}
			
		}
		
	}

	@JavascriptInterface
	public void nativeReady(String guid, String resp) {
		DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls nativeReady("+guid+") ###");
		ReportsQueueManager.getInstance().addEventLog("onNativeLoaded", "native",
				ReportsQueueManager.getLineNumber());
		// Not final because no runnable captures it.
		NativeInner nativeAd = ControllerEngine.getNativeByGUID(guid);
		
		if (nativeAd != null) {
			nativeAd.handleAdResponse(resp);
		}
		
	}

	@JavascriptInterface
	public void nativeClick(String guid) {
		DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls nativeClick("+guid+") ###");
		ReportsQueueManager.getInstance().addEventLog("onNativeClick", "native",
				ReportsQueueManager.getLineNumber());
		final NativeInner nativeAd = ControllerEngine.getNativeByGUID(guid);
		
		if (nativeAd != null) {
			final NativeInner.NativeInnerListener listener = nativeAd.getListener();
			
			if (listener != null) {

				mMainHandler.post(new BravoTraRunnable(mContext) {
					@Override
					public void bravoTraRun() {
						DLog.release("BravotraSDK", "dbg: >>>> ### onNativeClicked() ###");
						listener.onNativeClicked(nativeAd);
					}
				});
				
			}
		}
		
	}

}

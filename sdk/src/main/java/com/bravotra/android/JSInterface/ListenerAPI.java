/*
 * Bridges ad lifecycle events from a JavaScript controller to the native ad objects and their
 * listeners. Each exposed method is called from JavaScript with a GUID string. It writes a debug
 * line and an event-log entry, then resolves the GUID through ControllerEngine's banner,
 * interstitial or native lookup. It reads that ad's listener and posts a BravoTraRunnable to the
 * main-thread Handler, which invokes the matching listener callback. Rewarded events resolve
 * through the interstitial lookup and reuse the interstitial callbacks. The native "ready" event
 * instead hands the response string to the ad itself.
 */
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

    /**
     * Package-visible and not final, so same-package code could reassign it; each callback reads
     * it at the moment it builds its BravoTraRunnable.
     */
    Context mContext;
    /**
     * Each callback reads this when it posts, not in the constructor. A reassignment therefore
     * affects only callbacks posted afterwards.
     */
    Handler mMainHandler;

    /**
     * Both values are kept for the life of the bridge. Every listener callback is posted to
     * mainHandler, and the context is handed to each BravoTraRunnable.
     */
    public ListenerAPI(Context context, Handler mainHandler) {
        mContext = context;
        mMainHandler = mainHandler;
    }

    /**
     * Called from JavaScript, so it arrives on a WebView bridge thread rather than the UI thread.
     * That is why the listener call is posted to the main Handler instead of being made directly.
     */
    @JavascriptInterface
    public void bannerFailed(final String guid, final String reason) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerFailed("+ guid +", "+ reason +") ###");
        // The event log is written before the GUID lookup. A failure is therefore recorded even
        // when no banner or listener exists to receive it.
        ReportsQueueManager.getInstance().addEventLog("onBannerError: " + reason, "banner", ReportsQueueManager.getLineNumber());

        // An unknown or already removed GUID ends the call silently. Nothing is posted and no
        // error goes back to JavaScript.
        final BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
        if (bannerAd == null)
            return;

        // The listener is read once here on the bridge thread. The posted task calls this captured
        // reference, not whatever the banner holds when the task runs.
        final BannerInner.BannerInnerListener listener = bannerAd.getListener();
        if (listener == null)
            return;

        // Unlike the other banner events, the failure task does not re-check the GUID. The failure
        // still reaches the listener if the banner is unregistered before the main thread runs it.
        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                DLog.release("BravotraSDK", "dbg: >>>> ### onBannerLoadFailed("+ reason +") ###");
                listener.onBannerLoadFailed(bannerAd, reason);
            }
        });
    }

    /**
     * Same shape as bannerFailed, plus a second GUID lookup inside the posted task. The event log
     * line carries no GUID.
     */
    @JavascriptInterface
    public void bannerLoaded(final String guid) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerLoaded("+ guid +") ###");
        ReportsQueueManager.getInstance().addEventLog("onBannerLoaded", "banner", ReportsQueueManager.getLineNumber());

        // This first lookup decides whether to post at all. The one inside the task decides
        // whether to deliver.
        final BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
        if (bannerAd == null)
            return;

        final BannerInner.BannerInnerListener listener = bannerAd.getListener();
        if (listener == null)
            return;

        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                // Time passes between post and run, and the banner can leave the engine's registry
                // meanwhile. If the GUID no longer resolves, the callback is dropped. The check
                // only asks whether some banner still maps to the GUID; the captured bannerAd is
                // what gets passed on.
                if (ControllerEngine.getBannerByGUID(guid) == null) {
                    return;
                }
                DLog.release("BravotraSDK", "dbg: >>>> ### onBannerLoaded() ###");
                listener.onBannerLoaded(bannerAd);
            }
        });
    }

    /**
     * Shown notification. It follows the loaded pattern: drop when GUID or listener is missing,
     * re-check the GUID on the main thread, then call onBannerShown.
     */
    @JavascriptInterface
    public void bannerShown(final String guid) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerShown("+ guid +") ###");
        ReportsQueueManager.getInstance().addEventLog("onBannerShown", "banner", ReportsQueueManager.getLineNumber());

        final BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
        if (bannerAd == null)
            return;

        final BannerInner.BannerInnerListener listener = bannerAd.getListener();
        if (listener == null)
            return;

        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                // Same staleness guard as in bannerLoaded. A banner removed after posting gets no
                // shown callback.
                if (ControllerEngine.getBannerByGUID(guid) == null) {
                    return;
                }
                DLog.release("BravotraSDK", "dbg: >>>> ### onBannerShown() ###");
                listener.onBannerShown(bannerAd);
            }
        });
    }

    /**
     * The url argument is passed unchanged to the listener but does not appear in either the debug
     * line or the event log. A null or empty url reaches onBannerClicked as is.
     */
    @JavascriptInterface
    public void bannerClicked(final String guid, final String url) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerClicked("+ guid +") ###");
        ReportsQueueManager.getInstance().addEventLog("onBannerClicked", "banner", ReportsQueueManager.getLineNumber());

        final BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
        if (bannerAd == null)
            return;

        final BannerInner.BannerInnerListener listener = bannerAd.getListener();
        if (listener == null)
            return;

        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                // Guards against delivering a click for a banner the engine no longer resolves by
                // this GUID.
                if (ControllerEngine.getBannerByGUID(guid) == null) {
                    return;
                }
                DLog.release("BravotraSDK", "dbg: >>>> ### onBannerClicked() ###");
                listener.onBannerClicked(bannerAd, url);
            }
        });
    }

    /**
     * Finished notification for a banner, delivered through the same lookup, post and re-check
     * sequence.
     */
    @JavascriptInterface
    public void bannerFinished(final String guid) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerFinished("+ guid +") ###");
        ReportsQueueManager.getInstance().addEventLog("onBannerFinished", "banner", ReportsQueueManager.getLineNumber());

        final BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
        if (bannerAd == null)
            return;

        final BannerInner.BannerInnerListener listener = bannerAd.getListener();
        if (listener == null)
            return;

        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                if (ControllerEngine.getBannerByGUID(guid) == null) {
                    return;
                }
                DLog.release("BravotraSDK", "dbg: >>>> ### onBannerFinished() ###");
                listener.onBannerFinished(bannerAd);
            }
        });
    }

    /**
     * Closed notification. If the banner is removed from the engine before the task runs, the
     * listener never learns of the close.
     */
    @JavascriptInterface
    public void bannerClosed(final String guid) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerClosed("+ guid +") ###");
        ReportsQueueManager.getInstance().addEventLog("onBannerClosed", "banner", ReportsQueueManager.getLineNumber());

        final BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
        if (bannerAd == null)
            return;

        final BannerInner.BannerInnerListener listener = bannerAd.getListener();
        if (listener == null)
            return;

        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                if (ControllerEngine.getBannerByGUID(guid) == null) {
                    return;
                }
                DLog.release("BravotraSDK", "dbg: >>>> ### onBannerClosed() ###");
                listener.onBannerClosed(bannerAd);
            }
        });
    }




    /**
     * Interstitial counterpart of bannerFailed. The reason is appended to the event log text, and
     * the failure is delivered without a main-thread GUID re-check.
     */
    @JavascriptInterface
    public void interstitialFailed(final String guid, final String reason) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialFailed("+ guid +", "+ reason +") ###");
        ReportsQueueManager.getInstance().addEventLog("onInterstitialError: " + reason, "interstitial", ReportsQueueManager.getLineNumber());

        // Resolves through the interstitial registry. A GUID registered only as a banner or native
        // ad returns null here and the event is dropped.
        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if (interstitialAd == null)
            return;

        final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
        if (listener == null)
            return;

        // No staleness check in this task, matching the other failure paths.
        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                DLog.release("BravotraSDK", "dbg: >>>> ### onInterstitialLoadFailed("+ reason +") ###");
                listener.onInterstitialLoadFailed(interstitialAd, reason);
            }
        });
    }

    /**
     * Besides notifying, this stores the controller's response string on the interstitial for
     * later use by the ad object.
     */
    @JavascriptInterface
    public void interstitialLoaded(final String guid, final String resp) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialLoaded("+ guid +") ###");
        ReportsQueueManager.getInstance().addEventLog("onInterstitialLoaded", "interstitial", ReportsQueueManager.getLineNumber());

        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if (interstitialAd == null)
            return;

        // Runs before the listener check, so the response is stored even when no listener is
        // attached. It runs on the bridge thread, before anything is posted.
        interstitialAd.setAdResponse(resp);

        final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
        if (listener == null)
            return;

        // By the time this runs, setAdResponse has already happened on the bridge thread. A
        // listener reacting to onInterstitialLoaded can rely on the response being set.
        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                // Drops the loaded callback if the interstitial was unregistered after posting.
                // The stored response stays on the captured object.
                if (ControllerEngine.getInterstitialByGUID(guid) == null) {
                    return;
                }
                DLog.release("BravotraSDK", "dbg: >>>> ### onInterstitialLoaded() ###");
                listener.onInterstitialLoaded(interstitialAd);
            }
        });
    }

    /**
     * Shown notification for an interstitial. Missing ad or listener ends the call; a stale GUID
     * at run time suppresses the callback.
     */
    @JavascriptInterface
    public void interstitialShown(final String guid) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialShown("+ guid +") ###");
        ReportsQueueManager.getInstance().addEventLog("onInterstitialShown", "interstitial", ReportsQueueManager.getLineNumber());

        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if (interstitialAd == null)
            return;

        final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
        if (listener == null)
            return;

        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                if (ControllerEngine.getInterstitialByGUID(guid) == null) {
                    return;
                }
                DLog.release("BravotraSDK", "dbg: >>>> ### onInterstitialShown() ###");
                listener.onInterstitialShown(interstitialAd);
            }
        });
    }

    /**
     * The click url goes only to the listener. Logs record just the GUID and the event name.
     */
    @JavascriptInterface
    public void interstitialClicked(final String guid, final String url) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialClicked("+ guid +") ###");
        ReportsQueueManager.getInstance().addEventLog("onInterstitialClicked", "interstitial", ReportsQueueManager.getLineNumber());

        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if (interstitialAd == null)
            return;

        final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
        if (listener == null)
            return;

        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                if (ControllerEngine.getInterstitialByGUID(guid) == null) {
                    return;
                }
                DLog.release("BravotraSDK", "dbg: >>>> ### onInterstitialClicked() ###");
                listener.onInterstitialClicked(interstitialAd, url);
            }
        });
    }

    /**
     * Finished notification, same lookup, post and re-check sequence as the other interstitial
     * events.
     */
    @JavascriptInterface
    public void interstitialFinished(final String guid) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialFinished("+ guid +") ###");
        ReportsQueueManager.getInstance().addEventLog("onInterstitialFinished", "interstitial", ReportsQueueManager.getLineNumber());

        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if (interstitialAd == null)
            return;

        final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
        if (listener == null)
            return;

        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                if (ControllerEngine.getInterstitialByGUID(guid) == null) {
                    return;
                }
                DLog.release("BravotraSDK", "dbg: >>>> ### onInterstitialFinished() ###");
                listener.onInterstitialFinished(interstitialAd);
            }
        });
    }

    /**
     * Closed notification. As with the banner, a GUID removed before the main thread runs means
     * the close callback is skipped.
     */
    @JavascriptInterface
    public void interstitialClosed(final String guid) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialClosed("+ guid +") ###");
        ReportsQueueManager.getInstance().addEventLog("onInterstitialClosed", "interstitial", ReportsQueueManager.getLineNumber());

        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if (interstitialAd == null)
            return;

        final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
        if (listener == null)
            return;

        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                if (ControllerEngine.getInterstitialByGUID(guid) == null) {
                    return;
                }
                DLog.release("BravotraSDK", "dbg: >>>> ### onInterstitialClosed() ###");
                listener.onInterstitialClosed(interstitialAd);
            }
        });
    }




    /**
     * Rewarded ads are looked up in the interstitial registry and typed as InterstitialInner. The
     * GUID must have been registered as an interstitial for this to reach anyone.
     */
    @JavascriptInterface
    public void rewardedFailed(final String guid, final String reason) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls rewardedFailed("+ guid +", "+ reason +") ###");
        // The "rewarded" category is the only place rewarded events differ from interstitial ones.
        // Callback names in the listener are shared.
        ReportsQueueManager.getInstance().addEventLog("onrewardedError: " + reason, "rewarded", ReportsQueueManager.getLineNumber());

        // Returns early on an unknown GUID, like every other handler. A rewarded GUID missing from
        // the interstitial registry is ignored.
        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if (interstitialAd == null)
            return;

        final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
        if (listener == null)
            return;

        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                DLog.release("BravotraSDK", "dbg: >>>> ### onRewardedLoadFailed("+ reason +") ###");
                listener.onInterstitialLoadFailed(interstitialAd, reason); // using interstitial callbacks due to rewarded is an extension of interstitial
            }
        });
    }

    /**
     * Mirrors interstitialLoaded: stores the response, then posts the loaded callback guarded by a
     * GUID re-check.
     */
    @JavascriptInterface
    public void rewardedLoaded(final String guid, final String resp) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls rewardedLoaded("+ guid +") ###");
        ReportsQueueManager.getInstance().addEventLog("onRewardedLoaded", "rewarded", ReportsQueueManager.getLineNumber());

        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if (interstitialAd == null)
            return;

        // Stored before the listener check, so a rewarded ad without a listener still receives its
        // response.
        interstitialAd.setAdResponse(resp);

        final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
        if (listener == null)
            return;

        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                // Staleness guard. If the ad has left the interstitial registry, no loaded
                // callback fires.
                if (ControllerEngine.getInterstitialByGUID(guid) == null) {
                    return;
                }
                DLog.release("BravotraSDK", "dbg: >>>> ### onRewardedLoaded() ###");
                listener.onInterstitialLoaded(interstitialAd); // using interstitial callbacks due to rewarded is an extension of interstitial
            }
        });
    }

    /**
     * Shown event for a rewarded ad. It is delivered to onInterstitialShown once the GUID re-check
     * passes.
     */
    @JavascriptInterface
    public void rewardedShown(final String guid) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls rewardedShown("+ guid +") ###");
        ReportsQueueManager.getInstance().addEventLog("onRewardedShown", "rewarded", ReportsQueueManager.getLineNumber());

        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if (interstitialAd == null)
            return;

        final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
        if (listener == null)
            return;

        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                if (ControllerEngine.getInterstitialByGUID(guid) == null) {
                    return;
                }
                DLog.release("BravotraSDK", "dbg: >>>> ### onRewardedShown() ###");
                listener.onInterstitialShown(interstitialAd); // using interstitial callbacks due to rewarded is an extension of interstitial
            }
        });
    }

    /**
     * Click event for a rewarded ad. The url is forwarded to onInterstitialClicked and omitted
     * from the logs.
     */
    @JavascriptInterface
    public void rewardedClicked(final String guid, final String url) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls rewardedClicked("+ guid +") ###");
        ReportsQueueManager.getInstance().addEventLog("onRewardedClicked", "rewarded", ReportsQueueManager.getLineNumber());

        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if (interstitialAd == null)
            return;

        final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
        if (listener == null)
            return;

        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                if (ControllerEngine.getInterstitialByGUID(guid) == null) {
                    return;
                }
                DLog.release("BravotraSDK", "dbg: >>>> ### onRewardedClicked() ###");
                listener.onInterstitialClicked(interstitialAd, url); // using interstitial callbacks due to rewarded is an extension of interstitial
            }
        });
    }

    /**
     * Finished event for a rewarded ad, routed to onInterstitialFinished. Listeners cannot tell it
     * apart from an interstitial finish by the callback alone.
     */
    @JavascriptInterface
    public void rewardedFinished(final String guid) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls rewardedFinished("+ guid +") ###");
        ReportsQueueManager.getInstance().addEventLog("onRewardedFinished", "rewarded", ReportsQueueManager.getLineNumber());

        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if (interstitialAd == null)
            return;

        final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
        if (listener == null)
            return;

        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                if (ControllerEngine.getInterstitialByGUID(guid) == null) {
                    return;
                }
                DLog.release("BravotraSDK", "dbg: >>>> ### onRewardedFinished() ###");
                listener.onInterstitialFinished(interstitialAd); // using interstitial callbacks due to rewarded is an extension of interstitial
            }
        });
    }

    /**
     * Closed event for a rewarded ad, routed to onInterstitialClosed after the same re-check.
     */
    @JavascriptInterface
    public void rewardedClosed(final String guid) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls rewardedClosed("+ guid +") ###");
        ReportsQueueManager.getInstance().addEventLog("onRewardedClosed", "rewarded", ReportsQueueManager.getLineNumber());

        final InterstitialInner interstitialAd = ControllerEngine.getInterstitialByGUID(guid);
        if (interstitialAd == null)
            return;

        final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
        if (listener == null)
            return;

        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                if (ControllerEngine.getInterstitialByGUID(guid) == null) {
                    return;
                }
                DLog.release("BravotraSDK", "dbg: >>>> ### onRewardedClosed() ###");
                listener.onInterstitialClosed(interstitialAd); // using interstitial callbacks due to rewarded is an extension of interstitial
            }
        });
    }





    /**
     * Native failure. It follows the failure pattern: reason in the event log, lookup in the
     * native registry, and an unconditional post of onNativeLoadFailed.
     */
    @JavascriptInterface
    public void nativeError(final String guid, final String reason) {

        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls nativeError("+ guid +", "+ reason +") ###");
        ReportsQueueManager.getInstance().addEventLog("onNativeError: " + reason, "native", ReportsQueueManager.getLineNumber());

        // Native ads have their own registry; banner or interstitial GUIDs resolve to null here.
        final NativeInner nativeAd = ControllerEngine.getNativeByGUID(guid);
        if (nativeAd == null)
            return;

        final NativeInner.NativeInnerListener listener = nativeAd.getListener();
        if (listener == null)
            return;

        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                DLog.release("BravotraSDK", "dbg: >>>> ### onNativeLoadFailed("+ reason +") ###");
                listener.onNativeLoadFailed(nativeAd, reason);
            }
        });
    }

    /**
     * Unlike the other load events, this posts nothing and calls no listener. The response goes
     * straight to the native ad. The log event is named "onNativeLoaded" even though the method is
     * nativeReady.
     */
    @JavascriptInterface
    public void nativeReady(final String guid, final String resp) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls nativeReady("+ guid +") ###");
        ReportsQueueManager.getInstance().addEventLog("onNativeLoaded", "native", ReportsQueueManager.getLineNumber());

        final NativeInner nativeAd = ControllerEngine.getNativeByGUID(guid);
        if (nativeAd == null)
            return;

        // Runs on the calling bridge thread, not the main Handler. Any listener notification or UI
        // work must come from handleAdResponse itself.
        nativeAd.handleAdResponse(resp);
    }

    /**
     * Native click carries no url, and its posted task skips the GUID re-check used by the banner
     * and interstitial click handlers.
     */
    @JavascriptInterface
    public void nativeClick(final String guid) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls nativeClick("+ guid +") ###");
        ReportsQueueManager.getInstance().addEventLog("onNativeClick", "native", ReportsQueueManager.getLineNumber());

        final NativeInner nativeAd = ControllerEngine.getNativeByGUID(guid);
        if (nativeAd == null)
            return;

        final NativeInner.NativeInnerListener listener = nativeAd.getListener();
        if (listener == null)
            return;

        // The captured nativeAd is delivered even if it was unregistered between post and run.
        mMainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                DLog.release("BravotraSDK", "dbg: >>>> ### onNativeClicked() ###");
                listener.onNativeClicked(nativeAd);
            }
        });
    }




}

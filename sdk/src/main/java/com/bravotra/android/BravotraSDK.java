/*
 * Starts the SDK and gives the app its banner calls. init runs once: it registers crash reporting,
 * opens storage and settings, and starts a background configuration check.
 * performSdkLoadWithCompletion joins that same check, then on the main thread asks
 * ControllerEngine for the controller before calling back. Checks are merged through
 * mConfigWaiting and mConfigLoading, under this instance's monitor, so callers that overlap share
 * one makeSureConfigsAreLoaded run. Banner calls wrap a BannerInner in MFXBanner and pass each
 * inner event to the app's listener with the outer object, while pause and resume reach banners
 * through ControllerEngine's registry.
 */
package com.bravotra.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.utils.BravoTraRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's entry to the SDK: init, the banner API, and the crash reports MFXUtils reaches by
 * reflection.
 */
public class BravotraSDK {

    /**
     * Receives null on success, or the configuration error or controller error text.
     */
    public interface OnLoadSdkCallback {
        void onLoadResult(String error);
    }

    /**
     * Every event carries the MFXBanner the app got from createBanner, because createBanner's
     * adapter puts the outer object in place of the inner view.
     */
    public interface MFXBannerListener {
        void onBannerLoadFailed(MFXBanner banner, String reason);

        void onBannerLoaded(MFXBanner banner);

        void onBannerShown(MFXBanner banner);

        void onBannerClosed(MFXBanner banner);

        void onBannerFinished(MFXBanner banner);

        void onBannerClicked(MFXBanner banner, String url);
    }

    /**
     * A banner the app holds; its view is added with addBannerViewTo once loaded.
     */
    public static class MFXBanner {
        /**
         * Set once by createBanner and used by loadBanner, addBannerViewTo and releaseBanner.
         */
        private BannerInner mBanner;
    }

    /**
     * Created on the first sharedInstance call; the context passed there is not kept.
     */
    private static BravotraSDK instance = null;
    /**
     * Set before any other step of init, so every later init returns at once, even when the first
     * configuration check failed.
     */
    private static boolean initialized = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Callbacks waiting on the configuration check in progress; guarded by this instance's monitor
     * and emptied when that check answers.
     */
    private final List<MFXConfiguration.OnConfigCallback> mConfigWaiting = new ArrayList<MFXConfiguration.OnConfigCallback>();
    /**
     * True from the start of a makeSureConfigsAreLoaded call until its answer; a loadConfigs call
     * made meanwhile only queues its callback.
     */
    private boolean mConfigLoading = false;

    /**
     * The ctx argument is unused; the first call creates the instance.
     */
    public static synchronized BravotraSDK sharedInstance(Context ctx) {
        if (instance == null) {
            instance = new BravotraSDK();
        }
        return instance;
    }

    /**
     * Starts the SDK: opens its storage and settings, and fetches the configuration in the
     * background. Later calls do nothing.
     */
    public static synchronized void init(Context ctx) {
        if (initialized) {
            return;
        }
        // Set before the steps below, and the method is synchronized on the class, so two first
        // calls cannot both pass the check.
        initialized = true;
        // The application context is used throughout, so nothing keeps an Activity that was passed
        // in.
        Context appCtx = ctx.getApplicationContext();
        // Registered first, so report(type, message) calls made from here on have a context to
        // send with.
        BravoTraReport.register(appCtx);
        MFXStorage.sharedInstance(appCtx);
        BravotraSettings.getInstance(appCtx);
        // The result is only logged here. Apps that need it call performSdkLoadWithCompletion,
        // which joins this same check if it is still running.
        sharedInstance(appCtx).loadConfigs(appCtx, new MFXConfiguration.OnConfigCallback() {
            @Override
            public void onConfigResult(String error, String value) {
                DLog.d("BravotraSDK", "dbg: ### init configs: " + (error == null ? "ok" : error) + " ###");
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * One check of the configuration at a time: callers that come while one runs hear its result.
     */
    private synchronized void loadConfigs(Context appCtx, MFXConfiguration.OnConfigCallback cb) {
        // Queued before the flag is tested, so the callback is answered by whichever check is
        // running or is about to start.
        mConfigWaiting.add(cb);
        if (mConfigLoading) {
            return;
        }
        mConfigLoading = true;
        // Example: init and then two performSdkLoadWithCompletion calls before the answer give one
        // makeSureConfigsAreLoaded call and three callbacks, answered in the order they arrived.
        MFXConfiguration.sharedInstance(appCtx).makeSureConfigsAreLoaded(appCtx, new MFXConfiguration.OnConfigCallback() {
            @Override
            public void onConfigResult(String error, String value) {
                List<MFXConfiguration.OnConfigCallback> waiting;
                // The list is copied and cleared under the monitor and the callbacks run outside
                // it. A callback that calls loadConfigs again therefore starts a new check instead
                // of joining this batch.
                synchronized (BravotraSDK.this) {
                    mConfigLoading = false;
                    waiting = new ArrayList<MFXConfiguration.OnConfigCallback>(mConfigWaiting);
                    mConfigWaiting.clear();
                }
                for (MFXConfiguration.OnConfigCallback waiter : waiting) {
                    waiter.onConfigResult(error, value);
                }
            }
        });
    }

    /**
     * Calls back with null once the configuration is loaded and the controller is ready, else with
     * the error.
     */
    public void performSdkLoadWithCompletion(final Context ctx, String reason, final OnLoadSdkCallback cb) {
        DLog.d("BravotraSDK", "dbg: ### SDK load for " + reason + " ###");
        final Context appCtx = ctx.getApplicationContext();
        loadConfigs(appCtx, new MFXConfiguration.OnConfigCallback() {
            @Override
            public void onConfigResult(final String error, String value) {
                // Posted to the main looper because loadController says it runs on the main
                // thread. A configuration error is reported to cb from this thread too.
                mainHandler.post(new BravoTraRunnable(appCtx) {
                    @Override
                    public void bravoTraRun() {
                        if (error != null) {
                            cb.onLoadResult(error);
                            return;
                        }
                        // With the configuration loaded, the controller script it holds can be
                        // read; cb gets the controller's error or null.
                        ControllerEngine.getInstance().loadController(appCtx, new ControllerEngine.OnControllerReadyCallback() {
                            @Override
                            public void onControllerReady(String controllerError) {
                                cb.onLoadResult(controllerError);
                            }
                        });
                    }
                });
            }
        });
    }

    public static MFXBanner createBanner(Context ctx, int width, int height, String invh, final MFXBannerListener listener) {
        final MFXBanner banner = new MFXBanner();
        // Each BannerInner event is sent on with the outer banner and the b argument is dropped,
        // so the app only ever sees MFXBanner objects.
        banner.mBanner = new BannerInner(ctx, width, height, invh, new BannerInner.BannerInnerListener() {
            @Override
            public void onBannerLoadFailed(BannerInner b, String reason) {
                listener.onBannerLoadFailed(banner, reason);
            }

            @Override
            public void onBannerLoaded(BannerInner b) {
                listener.onBannerLoaded(banner);
            }

            @Override
            public void onBannerShown(BannerInner b) {
                listener.onBannerShown(banner);
            }

            @Override
            public void onBannerClicked(BannerInner b, String url) {
                listener.onBannerClicked(banner, url);
            }

            @Override
            public void onBannerFinished(BannerInner b) {
                listener.onBannerFinished(banner);
            }

            @Override
            public void onBannerClosed(BannerInner b) {
                listener.onBannerClosed(banner);
            }
        });
        return banner;
    }

    public static void loadBanner(MFXBanner banner) {
        // Results arrive later at the listener given to createBanner.
        banner.mBanner.load();
    }

    /**
     * Moves the banner's view into the given parent.
     */
    public static void addBannerViewTo(MFXBanner banner, ViewGroup parent) {
        // BannerInner is itself a View, so it is added to the parent directly.
        View view = banner.mBanner;
        // An Android view can have only one parent, and addView throws IllegalStateException for a
        // view that already has one, so the view is detached first when it moves between
        // containers.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        parent.addView(view);
    }

    public static void releaseBanner(MFXBanner banner) {
        banner.mBanner.destroy();
    }

    /**
     * Pauses the banners shown in this context.
     */
    public static void onPause(Context ctx) {
        // Each banner's own context is compared by identity, so pass the same Activity the banner
        // was created with. getBanners returns a copy, so the loop is unaffected if the registry
        // changes meanwhile.
        for (BannerInner banner : ControllerEngine.getBanners()) {
            if (banner.getContext() == ctx) banner.onPause();
        }
    }

    public static void onResume(Context ctx) {
        // Uses the same identity match as onPause.
        for (BannerInner banner : ControllerEngine.getBanners()) {
            if (banner.getContext() == ctx) banner.onResume();
        }
    }

    /**
     * Sent as type "banner" with the context that BravoTraReport.register kept; nothing is sent
     * while no context is registered.
     */
    public static void ReportBannerCrash(String msg) {
        BravoTraReport.report("banner", msg);
    }

    public static void ReportInterstitialCrash(String msg) {
        BravoTraReport.report("interstitial", msg);
    }

    /**
     * Sent as type "native".
     */
    public static void ReportBativeCrash(String msg) {
        BravoTraReport.report("native", msg);
    }
}

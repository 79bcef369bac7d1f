/*
 * Runs the ad controller script and routes traffic between it and the ads. loadController builds
 * one JavascriptEngine from the configuration's controller script and queues callbacks until it
 * reports ready. The call methods turn native requests into script statements of the form
 * fn("guid", arg), sending the stored request parameters for each ad type. The script answers
 * through the JavascriptInterface methods, which look the guid up in static synchronized
 * registries of interstitial screens, interstitials and banners and act on the first match. Other
 * code uses the static SDK and preferences locks through paired aquire and release calls.
 */
package com.bravotra.android.core.javascriptengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialActivity;
import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.Ads.NativeInner;
import com.bravotra.android.JSInterface.ListenerAPI;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.utils.BravoTraRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the controller: a JavascriptEngine running the controller script, with ListenerAPI for
 * the ads' events and this class as "ControllerAPI", through which the script hands an ad its
 * HTML (setTagHTML) and calls or closes its tag. Also holds the SDK's locks and the ads, by guid.
 */
public class ControllerEngine {

    /**
     * error is null when the controller is ready.
     */
    public interface OnControllerReadyCallback {
        void onControllerReady(String error);
    }

    /**
     * Each aquire call must be paired with a release on the same thread, because ReentrantLock
     * throws IllegalMonitorStateException when a thread that does not hold it unlocks it.
     */
    private static final ReentrantLock sdkLock = new ReentrantLock();
    private static final ReentrantLock prefsLock = new ReentrantLock();

    /**
     * Registries keyed by each ad's guid and shared across threads. The wrapper synchronizes
     * single gets and puts, but iterating needs the map's own lock, as getBanners takes.
     */
    private static final Map<String, InterstitialInner> interstitials = Collections.synchronizedMap(new HashMap<String, InterstitialInner>());
    private static final Map<String, BannerInner> banners = Collections.synchronizedMap(new HashMap<String, BannerInner>());
    private static final Map<String, NativeInner> natives = Collections.synchronizedMap(new HashMap<String, NativeInner>());
    private static final Map<String, InterstitialActivity> interstitialActivities = Collections.synchronizedMap(new HashMap<String, InterstitialActivity>());

    /* The stored request parameters each ad type sends to the controller */
    private static final String[] COMMON_PARAMS = {MFXStorage.INVENTORY_HASH, MFXStorage.O_ANDADVID, MFXStorage.DEV_DNT,
            MFXStorage.COPPA, MFXStorage.C_MRAID, MFXStorage.RT, MFXStorage.SUB_BUNDLE_ID, MFXStorage.C_CUSTOM_EVENTS,
            MFXStorage.VERSION, MFXStorage.R_RESP, MFXStorage.U, MFXStorage.AUDIENCE_ENABLED, MFXStorage.LATITUDE,
            MFXStorage.LONGITUDE, MFXStorage.GDPR, MFXStorage.GDPR_CONSENT};
    /**
     * Banners add only their size, interstitials add the size and V_REWARDED, and natives add
     * nothing beyond COMMON_PARAMS.
     */
    private static final String[] SIZE_PARAMS = {MFXStorage.WIDTH, MFXStorage.HEIGHT};
    private static final String[] INTERSTITIAL_PARAMS = {MFXStorage.WIDTH, MFXStorage.HEIGHT, MFXStorage.V_REWARDED};

    private static ControllerEngine instance = null;

    /**
     * callTagFunc and closeTagAd post their work through this to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Callbacks waiting for the controller being built. The list is not synchronized, which is why
     * loadController is kept to the main thread.
     */
    private final List<OnControllerReadyCallback> mWaiting = new ArrayList<OnControllerReadyCallback>();
    /**
     * Null until loadController starts building, and null again after a failed start, so the next
     * loadController call tries again.
     */
    private JavascriptEngine mController = null;
    /**
     * Application context set by loadController; the posted runnables are given this context.
     */
    private Context mContext = null;

    public static synchronized ControllerEngine getInstance() {
        if (instance == null) {
            instance = new ControllerEngine();
        }
        return instance;
    }

    public static void aquireSdkLock() {
        sdkLock.lock();
    }

    public static void releaseSdkLock() {
        sdkLock.unlock();
    }

    public static void aquirePrefsLock() {
        prefsLock.lock();
    }

    public static void releasePrefsLock() {
        prefsLock.unlock();
    }

    public static void addInterstitialToMap(InterstitialInner interstitial) {
        interstitials.put(interstitial.getGuid(), interstitial);
    }

    public static InterstitialInner getInterstitialByGUID(String guid) {
        return interstitials.get(guid);
    }

    public static void addBannerToMap(BannerInner banner) {
        banners.put(banner.getGuid(), banner);
    }

    public static void removeBannerFromMap(BannerInner banner) {
        banners.remove(banner.getGuid());
    }

    public static BannerInner getBannerByGUID(String guid) {
        return banners.get(guid);
    }

    /**
     * Returns a copy taken while holding the map's lock, so callers can loop over it while banners
     * are added or removed.
     */
    public static List<BannerInner> getBanners() {
        synchronized (banners) {
            return new ArrayList<BannerInner>(banners.values());
        }
    }

    public static void addNativeToMap(NativeInner nativeAd) {
        natives.put(nativeAd.getGuid(), nativeAd);
    }

    public static void removeNativeFromMap(NativeInner nativeAd) {
        natives.remove(nativeAd.getGuid());
    }

    public static NativeInner getNativeByGUID(String guid) {
        return natives.get(guid);
    }

    public static void addInterstitialActivityToMap(InterstitialActivity activity) {
        interstitialActivities.put(activity.getGuid(), activity);
    }

    public static void removeInterstitialActivityFromMap(InterstitialActivity activity) {
        interstitialActivities.remove(activity.getGuid());
    }

    /**
     * Creates the controller from the stored controller script, once, and calls back when it is
     * ready. Runs on the main thread.
     */
    public void loadController(Context ctx, OnControllerReadyCallback cb) {
        // There are three cases: a ready engine answers at once; an engine still starting only
        // queues cb; with no engine, one is started. For example, with two calls before the engine
        // is ready, the first builds it, the second returns after queuing, and both get null from
        // controllerReady.
        if (mController != null && mController.isEngineReady()) {
            cb.onControllerReady(null);
            return;
        }
        mWaiting.add(cb);
        if (mController != null) {
            return;
        }
        mContext = ctx.getApplicationContext();
        String script = MFXConfiguration.sharedInstance(mContext).getControllerScript(mContext);
        try {
            mController = new JavascriptEngine(mContext, script, new JavascriptEngine.OnReadyCallback() {
                @Override
                public void onReady(JavascriptEngine jse) {
                    controllerReady(null);
                }
            });
        } catch (JavascriptEngine.JavascriptEngineInitException e) {
            // When the constructor throws, mController stays null and every queued callback gets
            // the exception message, so a later call can try again.
            controllerReady(e.getMessage());
            return;
        }
        mController.addJSInterface(new ListenerAPI(mContext, mainHandler), "ListenerAPI");
        // This object is registered as ControllerAPI, so the script can call setTagHTML,
        // callTagFunc and closeTagAd.
        mController.addJSInterface(this, "ControllerAPI");
    }

    private void controllerReady(String error) {
        if (error != null) {
            mController = null;
        }
        // The list is copied and cleared before any callback runs, so a callback that calls
        // loadController again is queued for the next attempt rather than answered by this batch.
        List<OnControllerReadyCallback> waiting = new ArrayList<OnControllerReadyCallback>(mWaiting);
        mWaiting.clear();
        for (OnControllerReadyCallback cb : waiting) {
            cb.onControllerReady(error);
        }
    }

    private void callController(String function, String guid, Object arg) {
        if (mController == null) {
            DLog.e("BravotraSDK", "dbg: ### no controller for " + function + " ###");
            return;
        }
        // The guid is JSON-quoted so that quotes or backslashes in it stay inside the string
        // literal. arg is inserted as it is, so callers pass a JSONObject, whose toString is JSON,
        // or an already quoted string. Example: mfLoadBanner with guid ab and arg {"w":"320"}
        // gives mfLoadBanner("ab", {"w":"320"});
        String code = function + "(" + JSONObject.quote(guid) + (arg == null ? "" : ", " + arg) + ");";
        DLog.v("BravotraSDK", "dbg: ### ==> ANDROID calls " + function + "(" + guid + ") ###");
        mController.evaluate(code);
    }

    /**
     * Collects the common keys and then the ad type's keys from MFXStorage. Keys with no stored
     * value are left out rather than sent as null, and an ad-type key equal to a common key
     * overwrites it. A JSONException from put is ignored, and that key is left out.
     */
    private static JSONObject requestParams(Context ctx, String[] adTypeParams) {
        JSONObject params = new JSONObject();
        MFXStorage storage = MFXStorage.sharedInstance(ctx);
        String[][] groups = {COMMON_PARAMS, adTypeParams};
        for (String[] keys : groups) {
            for (String key : keys) {
                String value = storage.getPrefString(key, null);
                if (value == null) continue;
                try {
                    params.put(key, value);
                } catch (JSONException ignore) { }
            }
        }
        return params;
    }

    public void callInterstitialLoad(Context ctx, InterstitialInner interstitial, InterstitialInner.InterstitialInnerListener listener) {
        if (mController == null) {
            listener.onInterstitialLoadFailed(interstitial, "controller not ready");
            return;
        }
        // With no controller, the failure goes to the listener at once; otherwise the result comes
        // later from the script through setTagHTML.
        callController("mfLoadInterstitial", interstitial.getGuid(), requestParams(ctx, INTERSTITIAL_PARAMS));
    }

    public void callShowInterstitial(Context ctx, InterstitialInner interstitial, String adResponse, InterstitialInner.InterstitialInnerListener listener) {
        if (mController == null) {
            listener.onInterstitialLoadFailed(interstitial, "controller not ready");
            return;
        }
        // The ad response is JSON-quoted, so the script receives it as one string literal.
        callController("mfShowInterstitial", interstitial.getGuid(), JSONObject.quote(adResponse));
    }

    /**
     * The interstitial leaves the registry, so no later controller event reaches it.
     */
    public void callNewInterstitialDeallocated(InterstitialInner interstitial) {
        interstitials.remove(interstitial.getGuid());
        callController("mfInterstitialDeallocated", interstitial.getGuid(), null);
    }

    public void callBannerLoad(Context ctx, BannerInner banner) {
        if (mController == null) {
            banner.getListener().onBannerLoadFailed(banner, "controller not ready");
            return;
        }
        callController("mfLoadBanner", banner.getGuid(), requestParams(ctx, SIZE_PARAMS));
    }

    public void callNativeLoad(Context ctx, NativeInner nativeAd) {
        if (mController == null) {
            nativeAd.getListener().onNativeLoadFailed(nativeAd, "controller not ready");
            return;
        }
        // Natives send only the common parameters.
        callController("mfLoadNative", nativeAd.getGuid(), requestParams(ctx, new String[0]));
    }

    /**
     * Answers the script's callback cb_id with {error, result}.
     */
    public void callControllerCallback(String cb_id, String error, String result) {
        // With no controller, the script callback is not answered.
        if (mController != null) {
            mController.callCallbackWithTwoStrings(cb_id, error, result);
        }
    }

    /**
     * From the controller script: the ad with this guid gets its HTML and ad response.
     */
    @JavascriptInterface
    public void setTagHTML(String guid, String html, String adResponse, String cb_id) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls setTagHTML(" + guid + ") ###");
        // Interstitials are checked before banners, so a guid found in both maps goes to the
        // interstitial. An unknown guid answers the script's callback with an error. Unlike
        // callTagFunc and closeTagAd, this is not posted, so the ad's setTagHTML runs on the
        // thread the script calls from.
        InterstitialInner interstitial = getInterstitialByGUID(guid);
        BannerInner banner = getBannerByGUID(guid);
        if (interstitial != null) {
            interstitial.setTagHTML(guid, html, adResponse, cb_id);
        } else if (banner != null) {
            banner.setTagHTML(guid, html, adResponse, cb_id);
        } else {
            callControllerCallback(cb_id, "no ad for guid " + guid, null);
        }
    }

    /**
     * From the controller script: calls a function of the tag of the guid's open interstitial
     * screen, interstitial or banner.
     */
    @JavascriptInterface
    public void callTagFunc(final String guid, final String name, final String params, final String cb_id) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls callTagFunc(" + guid + ", " + name + ") ###");
        mainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                // The lookups happen when the runnable runs, so an ad removed in between is
                // skipped. An open interstitial screen comes before the interstitial with the same
                // guid, and with no match the call is dropped and cb_id is not answered.
                InterstitialActivity activity = interstitialActivities.get(guid);
                InterstitialInner interstitial = getInterstitialByGUID(guid);
                BannerInner banner = getBannerByGUID(guid);
                if (activity != null) {
                    activity.callTagFunc(name, params, cb_id);
                } else if (interstitial != null) {
                    interstitial.callTagFunc(name, params, cb_id);
                } else if (banner != null) {
                    banner.callTagFunc(name, params, cb_id);
                }
            }
        });
    }

    /**
     * From the controller script: closes the guid's ad; an open interstitial screen finishes.
     */
    @JavascriptInterface
    public void closeTagAd(final String guid) {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls closeTagAd(" + guid + ") ###");
        mainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                InterstitialActivity activity = interstitialActivities.get(guid);
                InterstitialInner interstitial = getInterstitialByGUID(guid);
                BannerInner banner = getBannerByGUID(guid);
                // The screen's tag is closed first and the activity is finished afterwards; an
                // interstitial or banner only has its tag closed.
                if (activity != null) {
                    activity.closeTagAd();
                    activity.finish();
                } else if (interstitial != null) {
                    interstitial.closeTagAd();
                } else if (banner != null) {
                    banner.closeTagAd();
                }
            }
        });
    }
}

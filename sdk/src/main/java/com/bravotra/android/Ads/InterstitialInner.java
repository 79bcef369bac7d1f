/*
 * Loads and shows one full-screen interstitial, either HTML or video, as an overlay inside the
 * host Activity. load checks connectivity and SDK state, registers the internal listener in the
 * shared hub, waits for the SDK to finish loading, and after a short delay and an advertising-ID
 * fetch it sizes the ad and asks ControllerEngine to load it. The engine then calls setAdResponse
 * and setTagHTML. setTagHTML posts CreateInterstitial to the main thread, which saves the UI
 * state, goes full screen, locks orientation, attaches the tag view and a watermark, and joins the
 * finished broadcast. closeTagAd reverses these steps, so the Context must be an Activity for
 * both.
 */
package com.bravotra.android.Ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.image.WatermarkProvider;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.tags.BaseTag;
import com.bravotra.android.core.tags.InterstitialHtmlTag;
import com.bravotra.android.core.tags.InterstitialVideoTag;
import com.bravotra.android.core.utils.LayoutUtils;
import com.bravotra.android.core.utils.BravoTraRunnable;
import com.bravotra.android.core.utils.SizeUtils;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialInner implements InterstitialFinishedListener {

    /**
     * Stands in whenever setListener receives null, so callbacks can be made without null checks.
     */
    private InterstitialInnerListener emptyListener = new InterstitialInnerListener() {
        public void onInterstitialLoaded(InterstitialInner interstitial) {
        }

        public void onInterstitialLoadFailed(InterstitialInner interstitial,
                                             String reason) {
        }

        public void onInterstitialClosed(InterstitialInner interstitial) {
        }

        public void onInterstitialClicked(InterstitialInner interstitial,
                                          String url) {
        }

        public void onInterstitialShown(InterstitialInner interstitial) {
        }

        @Override
        public void onInterstitialFinished(InterstitialInner interstitial) {

        }
    };
    private InterstitialInner.InterstitialInnerListener mInterstitialListener = null;
    private InterstitialInner.InternalListener internal_listener;

    private String mGuid = null;
    private String mInvh = null;
    private int mWidth = 0;
    private int mHeight = 0;
    private String mType = null;
    private String mHtml = null;
    private Double mCPM = null;
    private Context mContext = null;
    private Handler mainHandler;
    /**
     * Stays -1 until setInterstitialFloorPrice is called.
     */
    private float mFloorPrice = -1;
    private String mAdapterName = "core";
    private String mAdResponse = null;
    /**
     * Recorded in ReallyLoad and used later when treatment 0 locks the screen to the orientation
     * the ad was loaded in.
     */
    private int mOrientationAtLoad = Configuration.ORIENTATION_UNDEFINED;
    private boolean mIsRewarded=false;
    private String mCallbackServer=null;


    /**
     * True once loadWithSize is used, which stops ReallyLoad from replacing the caller's size with
     * the screen-based one.
     */
    boolean manualSize = false;

    InterstitialVideoTag interstitialVideoTag;
    InterstitialHtmlTag interstitialHtmlTag;


    public interface InterstitialInnerListener {
        void onInterstitialLoaded(InterstitialInner interstitial);

        void onInterstitialLoadFailed(InterstitialInner interstitial, String reason);

        void onInterstitialClosed(InterstitialInner interstitial);

        void onInterstitialClicked(InterstitialInner interstitial, String url);

        void onInterstitialShown(InterstitialInner interstitial);

        void onInterstitialFinished(InterstitialInner interstitial);
    }

    public interface InternalListener {
        void onError(String error);

        void onClosed();

        void onClicked(String url);

        void onShown();

        void onFinished();
    }

    public InterstitialInner(Context context, String invh,boolean isRewarded) {
        // The anonymous listener below needs a reference to this instance to pass to the public
        // callbacks.
        final InterstitialInner self = this;

        if (!BravotraSDK.isInitialized()) {
            // When the SDK isn't initialized, context, handler and listener all stay null. show
            // then returns at once, and load's listener checks skip every callback.
            return;
        }
        mContext = context;
        mAdapterName= "core";
        mIsRewarded=isRewarded;


        ReportsQueueManager.getInstance().initAnalyticsSession(context,invh,"interstitial");
        BravoTraReport.register(context);
        ReportsQueueManager.getInstance().addEventLog("Interstitial constructor","interstitial",ReportsQueueManager.getLineNumber());

        mCPM = null;
        mInvh = invh;
        mGuid = UUID.randomUUID().toString();
        // The GUID is assigned first, because CreateInterstitial later looks this instance up in
        // the engine by mGuid.
        ControllerEngine.addInterstitialToMap(this);
        mType = null;
        mainHandler = new Handler(context.getMainLooper());
        mInterstitialListener = emptyListener;
        mAdResponse = null;


        // Reads mInterstitialListener on each event rather than capturing it, so a later
        // setListener still takes effect. Errors are only logged.
        this.internal_listener = new InternalListener() {
            public void onError(String reason) {
                DLog.d("BravotraSDK", "error: " + reason);
            }

            public void onClosed() {
                mInterstitialListener.onInterstitialClosed(self);
            }

            public void onClicked(String url) {
                mInterstitialListener.onInterstitialClicked(self, url);
            }

            public void onShown() {
                mInterstitialListener.onInterstitialShown(self);
            }

            public void onFinished() {
                mInterstitialListener.onInterstitialFinished(self);
            }
        };
        BravotraSettings.getInstance(context);

    }

    public InterstitialInner(Context context, String invh,boolean isRewarded, InterstitialInner.InterstitialInnerListener listener) {
        this(context, invh,isRewarded);
        // The delegated constructor has already returned early in this case, so the listener is
        // left null instead of being set.
        if (!BravotraSDK.isInitialized()) {
            return;
        }

        setListener(listener);
    }

    public void onAdFinished()
    {
        // Broadcasts to every interstitial in the shared finished list, not only to this one.
        InterstitialCommunication.getInstance().onInterstitialAdFinished();
    }

    public void onDestroy() {

        // unregister listener
        InterstitialCommunication.getInstance().unregisterInternalListener();

        // report event back to controller engine
        ControllerEngine.getInstance().callNewInterstitialDeallocated(this);

    }

    /**
     * ReallyLoad may still swap the two values to match the orientation. For example,
     * loadWithSize(480, 320) in portrait becomes 320 x 480.
     */
    public void loadWithSize(int w, int h) {
        mWidth = w;
        mHeight = h;
        manualSize = true;
        load();
    }

    public void load() {

        // Failures reported here pass null as the interstitial, unlike reportError, which passes
        // this.
        if (!MFXUtils.isConnected(mContext)) {
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialLoadFailed(null, "No internet connection");
            }
            return;
        }

        if (!BravotraSDK.isInitialized()) {
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialLoadFailed(null, "Bravotra SDK not initialized");
            }
            return;
        }

        if (null == mInterstitialListener) {
            return;
        }

        // Registered before the asynchronous load starts, so events raised during loading reach
        // this instance.
        InterstitialCommunication.getInstance().registerInternalListener(internal_listener);

        loadWhenReady();


    }

    private void loadWhenReady() {
        // The SDK-level load must finish first. An error is sent straight to
        // onInterstitialLoadFailed and stops the chain.
        BravotraSDK.sharedInstance(mContext).performSdkLoadWithCompletion(mContext, "InterstitialLoad", new BravotraSDK.OnLoadSdkCallback(){

         @Override   public void onLoadResult(final String error) {
                if (error != null) {
                    DLog.d("BravotraSDK", "dbg: ### interstitial load when ready error: " + error);
                } else {
                    DLog.d("BravotraSDK", "dbg: ### interstitial load when ready ###");
                }
                if (error != null) {
                    if (mInterstitialListener != null) {
                        mInterstitialListener.onInterstitialLoadFailed(null, error);
                    }
                    return;
                }

                // Runs on the main looper 200 ms later. It first fetches the advertising ID, and
                // only when that finishes does ReallyLoad run. The ID values themselves are not
                // used here.
                mainHandler.postDelayed(new BravoTraRunnable(mContext) {
                    @Override
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK", "dbg: ### Init loading interstitial... ###");
                        BravotraSettings.getInstance(mContext).getAdvertisingId(mContext, true, new BravotraSettings.Listener() {
                            @Override
                            public void onFinish(String and_id, boolean do_not_track) {
                                DLog.release("BravotraSDK", "dbg: ### Loading interstitial ###");
                                ReallyLoad();
                            }
                        });
                    }
                }, 200);


            }
        });
    }

    private void ReallyLoad() {
        // Reported through reportError, so the listener receives this instance rather than null.
        if (mInvh == null || mInvh.isEmpty()) {
            this.reportError("No inventory hash set");
            return;
        }

        if (!manualSize) {
            calculateSize();
        }

        // make sure the orientation of the interstitial is right
        mOrientationAtLoad = mContext.getResources().getConfiguration().orientation;
        // Makes the long side follow the current orientation. For example, a computed 320 x 480 in
        // landscape becomes 480 x 320. A square size is never swapped.
        if (mOrientationAtLoad == Configuration.ORIENTATION_LANDSCAPE) {
            if (mWidth < mHeight) {
                int tmp = mWidth;
                mWidth = mHeight;
                mHeight = tmp;
            }
        } else {
            if (mWidth > mHeight) {
                int tmp = mWidth;
                mWidth = mHeight;
                mHeight = tmp;
            }
        }

        // The shared storage is filled with the basic, size, location and GDPR parameters before
        // the engine is asked to load.
        MFXStorage.sharedInstance(mContext).setBasicParams(mContext, mAdapterName);
        MFXStorage.sharedInstance(mContext).setInterstitialParams(mWidth, mHeight, mInvh,mIsRewarded, mCallbackServer);
        MFXStorage.sharedInstance(mContext).setLocationParams(mContext);
        MFXStorage.sharedInstance(mContext).setGDPRParams(mContext);
        ControllerEngine.getInstance().callInterstitialLoad(mContext, this, mInterstitialListener);
    }

    public void show() {
        if (mInterstitialListener == null) {
            return;
        }

        // mAdResponse is set only through setAdResponse. Until then, show reports an error through
        // onInterstitialLoadFailed and does nothing else.
        if (mAdResponse == null || mAdResponse.length() == 0) {
            this.reportError("please call show() only after onInterstitialLoaded");
            return;
        }

        ReportsQueueManager.getInstance().addEventLog("show","interstitial",ReportsQueueManager.getLineNumber());
        ControllerEngine.getInstance().callShowInterstitial(mContext, this, mAdResponse, mInterstitialListener);
    }

    public void onPause(Context context) {
        // Only a video tag is paused here.
        if (interstitialVideoTag != null) {
            interstitialVideoTag.onPauseVideo();
        }
        if (interstitialHtmlTag != null) {
        }
    }

    public void onResume(Context ctx) {

        // Re-applies the immersive full-screen flags on every resume.
        hideBar(ctx);

        if (interstitialVideoTag != null) {
            interstitialVideoTag.onResumeVideo();
        }
        if (interstitialHtmlTag!=null) {
            interstitialHtmlTag.onResume();
        }
    }

    /**
     * Returns true when an ad tag exists and the press was forwarded to its script, and false so
     * the host can handle the press itself. If both tags exist, both are notified.
     */
    public boolean onBackPressed(Context ctx) {
        boolean res = false;

        if (interstitialHtmlTag!=null)
        {
            res = true;
            interstitialHtmlTag.notifyBackPressToJS();
        }
        if (interstitialVideoTag!=null)
        {
            res = true;
            interstitialVideoTag.notifyBackPressToJS();
        }

        return res;
    }

    public void setInterstitialFloorPrice(float floorPrice) {
        mFloorPrice = floorPrice;
    }

    public float getInterstitialFloorPrice() {
        return mFloorPrice;
    }



    public void setInterstitialAdapterName(String adapterName) {
        mAdapterName = adapterName;
    }



    public void setRewardedCallbackServer(String endpoint) {
        mCallbackServer = endpoint;
    }

    public String getRewardedCallbackServer() {
        // Gives an empty string, never null, to callers.
        if (mCallbackServer == null) return "";
        return mCallbackServer;
    }


    public void setAdResponse(String adResponse) {
        mAdResponse = adResponse;
    }
    public String getGuid() {
        return mGuid;
    }

    public String getInvh() {
        return mInvh;
    }

    public int getAdWidth() {
        return mWidth;
    }

    public int getAdHeight() {
        return mHeight;
    }

    public boolean getIsRewarded() { return mIsRewarded;};

    public InterstitialInnerListener getListener() {
        return mInterstitialListener;
    }

    public void setListener(InterstitialInnerListener interstitialListener) {
        if (interstitialListener != null) {
            mInterstitialListener = interstitialListener;
        } else {
            mInterstitialListener = emptyListener;
        }
    }

    /**
     * Hands out the stored HTML once: a second call returns null until setTagHTML stores it again.
     */
    public String getHtml() {
        String res = mHtml;
        mHtml = null;
        return res;
    }
    /**
     * Every error goes through onInterstitialLoadFailed, including the one raised by show.
     */
    public void reportError(String error) {
        if (mInterstitialListener != null) {
            mInterstitialListener.onInterstitialLoadFailed(this, error);
        }
        DLog.e("BravotraSDK", "Error getting interstitial: " + error);
    }




    /**
     * 320 x 480 is kept as the fallback when reading the screen size or finding the nearest
     * supported size throws.
     */
    private void calculateSize() {
        mWidth = 320;
        mHeight = 480;
        try {
            Point size = LayoutUtils.getScreenSize(mContext);
            Point nearest = SizeUtils.getNearestSupported(size, true);
            mWidth = nearest.x;
            mHeight = nearest.y;
        } catch (Exception e) {
            DLog.d("BravotraSDK", "Error in getting size from screen using default");
        }
    }

    /**
     * Called by the engine with the raw ad response and the callback id the controller waits on.
     */
    public void setTagHTML(final String guid, final String html, String adResponse, String cb_id) {
        DLog.v("BravotraSDK", "dbg: ### ==> Interstitial got setTagHTML cb_id=" + cb_id);
        try {
            // The flags are updated from the raw response before it is parsed, so this step also
            // runs when the JSON is invalid.
            ReportsQueueManager.getInstance().updateFlags(adResponse);
            JSONObject response = new JSONObject(adResponse);
            JSONObject tracking = new JSONObject();


            String ad = null;
            String type = null;
            mCPM = MFXUtils.getCPM(response);

            // A response with no "ad" key ends here without answering the controller callback.
            if (response.has("ad")) {
                Object adRes = response.get("ad");
                ad = adRes.toString();

            } else {
                return;
            }

            // and the type (which in interstitial is mandatory)
            mType = response.getString("type");

            mHtml = html;

            // Kept so that the tag-ready callbacks, or the error path in CreateInterstitial, can
            // answer this same controller request later.
            mCbId = cb_id;
                ReportsQueueManager.getInstance().addEventLog("onBravoTraAdLoaded","interstitial",ReportsQueueManager.getLineNumber());


            // View creation has to run on the main thread, so it is posted to the main looper
            // instead of running on the caller's thread.
            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    CreateInterstitial(mContext);
                }
            });

        } catch (JSONException e) {
            // Used when the exception carries no message.
            String code = "Unknown Error";
            if (e != null && e.getLocalizedMessage() != null) {
                code = e.getLocalizedMessage();
            }

            DLog.v("BravotraSDK", "dbg: ### <== Interstitial calls callCallback for setHTML ###");
            ControllerEngine.getInstance().callControllerCallback(cb_id, code, null);
        }
    }

    // interstitial activity related code

    String mCbId = null;
    int mOrientationAtShow = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Set by LockOrientation. addWatermark uses it to decide where the watermark goes.
     */
    int mLockedOrientation = Configuration.ORIENTATION_UNDEFINED;
    private WatermarkProvider watermarkProvider;


    private RelativeLayout mInterstitialLayout = null;

    /**
     * Builds a black, full-size RelativeLayout on top of the Activity's content view. Returns true
     * only when it creates that layout in this call, and callers attach their tag view only in
     * that case. It returns false if the layout already exists or the root view is missing.
     */
    private boolean addBravotraInterstitialToViewIfNeeded() {

        if (mInterstitialLayout == null) {
            ViewGroup rootView = (ViewGroup) ((Activity) mContext).findViewById(android.R.id.content);
            if (rootView != null) {
                mInterstitialLayout = new RelativeLayout(mContext);
                mInterstitialLayout.setBackgroundColor(Color.parseColor("#000000"));

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                mInterstitialLayout.setLayoutParams(lp);

                rootView.addView(mInterstitialLayout);

                return true;
            }

        }
        return false;
    }

    /**
     * remove previous layout
     *
     * @param ctx
     */
    private void removeOldInterstitialLayoutIfNeeded(Context ctx) {
        if (mInterstitialLayout != null) {
            ViewGroup rootView = (ViewGroup) ((Activity) mContext).findViewById(android.R.id.content);
            // An index of -1 means the layout is already detached. The reference is cleared either
            // way, so the next show builds a fresh overlay.
            int index = rootView.indexOfChild(mInterstitialLayout);
            if (index != -1) {
                rootView.removeViewAt(index);
            }
            mInterstitialLayout = null;
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void LockOrientation(Context ctx, int accordingToOrientation) {
        // Any value other than portrait or landscape, such as ORIENTATION_UNDEFINED, is recorded
        // but leaves the requested orientation unchanged.
        mLockedOrientation = accordingToOrientation;
        switch (accordingToOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                ((Activity) ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                ((Activity) ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    /**
     * Restores on close the orientation the activity requested before the ad was shown.
     */
    private void UnlockOrientation(Context ctx) {
        ((Activity) ctx).setRequestedOrientation(mOldRequestedOrientation);
    }

    private void CreateInterstitial(Context ctx) {
        watermarkProvider = WatermarkProvider.getInstance();



        // The orientation at show time, used when a treatment value of 1 is configured.
        mOrientationAtShow = ctx.getResources().getConfiguration().orientation;
        // get interstitial
        String response = mAdResponse;

        if (mAdapterName == null || mAdapterName.length() == 0) {
            mAdapterName = "core";
        }

        String html = ControllerEngine.getInterstitialByGUID(mGuid).getHtml();


        // keep current ui state
        saveCurrentUiState(ctx);

        // go full screen
        hideBar(ctx);

        try {
            // A type other than "html" or "video" builds no view. This instance is still added to
            // the finished broadcast below. A treatment value other than 0 or 1 leaves the
            // orientation unlocked.
            if (mType.equals("html")) {
                // 0: respect orientation at load, 1: respect orientation at show
                switch (MFXConfiguration.sharedInstance(ctx).getInterstitialHtmlTreatment(ctx)) {
                    case 0:
                        LockOrientation(ctx, mOrientationAtLoad);
                        break;
                    case 1:
                        LockOrientation(ctx, mOrientationAtShow);
                        break;
                }
                loadInterstitial(html, response, null);
            } else if (mType.equals("video")) {
                switch (MFXConfiguration.sharedInstance(ctx).getInterstitialVideoTreatment(ctx)) {
                    case 0:
                        LockOrientation(ctx, mOrientationAtLoad);
                        break;
                    case 1:
                        LockOrientation(ctx, mOrientationAtShow);
                        break;
                }
                loadVideo(html, response, null);
            }
        } catch (Exception e) {
            // Errors go to whichever internal listener is currently registered, and that listener
            // only logs them; the controller callback gets the error.
            InternalListener listener = InterstitialCommunication.getInstance().getInternalListener();
            if (listener != null) {
                listener.onError("BravotraSDK" + e.getLocalizedMessage());
            }
            ControllerEngine.getInstance().callControllerCallback(mCbId, "BravotraSDK" + e.getLocalizedMessage(), null);
        }




        // Added after the try block, so this happens even when building the tag failed. closeTagAd
        // removes it again.
        InterstitialCommunication.getInstance().addOnInterstitialAdFinishedListener(this);
    }

    private void loadInterstitial(String html, String response, HashMap<String, String> params) throws Exception {


        // When the tag reports it is ready, the controller request saved in mCbId is answered with
        // "ok".
        interstitialHtmlTag = new InterstitialHtmlTag((Activity) mContext, mAdapterName, html, mGuid, mInvh, response, mWidth,mHeight, true,params, new BaseTag.OnTagReadyCallback() {
            @Override
            public void onTagReady(BaseTag tag) {
                DLog.v("BravotraSDK", "dbg: ### <== Interstitial Activity calls callCallback(" + mCbId + ") for setHTML(html) ###");
                ControllerEngine.getInstance().callControllerCallback(mCbId, null, "ok");
            }
        });


        if (addBravotraInterstitialToViewIfNeeded()) {
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
            mInterstitialLayout.addView(interstitialHtmlTag, rllp);
        }

        // The view is attached before load is called. The watermark is added afterwards, so it
        // sits above the tag in the overlay.
        interstitialHtmlTag.load();

        addWatermark(mContext);
    }

    private void loadVideo(String html, String response, HashMap<String, String> params) throws Exception {


        // Unlike the HTML tag, this one also receives the rewarded flag and the callback server.
        interstitialVideoTag = new InterstitialVideoTag((Activity) mContext, mAdapterName, html, mWidth, mHeight, response ,mGuid, mInvh, mIsRewarded, mCallbackServer, new BaseTag.OnTagReadyCallback() {
            @Override
            public void onTagReady(BaseTag tag) {
                DLog.v("BravotraSDK", "dbg: ### <== Interstitial Activity calls callCallback(" + mCbId + ") for setHTML(video) ###");
                ControllerEngine.getInstance().callControllerCallback(mCbId, null, "ok");
            }
        });

        if (addBravotraInterstitialToViewIfNeeded()) {
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
            mInterstitialLayout.addView(interstitialVideoTag, rllp);
        }

        interstitialVideoTag.load();

        addWatermark(mContext);
    }

    public void closeTagAd() {

        // Orientation and the finished-listener entry are reverted on the calling thread. View
        // teardown runs on the UI thread.
        UnlockOrientation(mContext);
        InterstitialCommunication.getInstance().removeOnInterstitialAdFinishedListener(this);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                removeOldInterstitialLayoutIfNeeded(mContext);

                // get rid of html and video tags
                if (interstitialHtmlTag != null) {
                    interstitialHtmlTag.closeTagAd();
                    interstitialHtmlTag.destroy();
                }
                if (interstitialVideoTag != null) {
                    // The video is paused before it is closed and destroyed.
                    interstitialVideoTag.onPauseVideo();
                    interstitialVideoTag.closeTagAd();
                    interstitialVideoTag.destroy();
                }

                // restore UI state
                restoreCurrentUiState(mContext);

            }
        });
    }


    public void callTagFunc(String name, String params, String cb_id) {
        // The HTML tag takes precedence when both exist. If neither exists, the call does nothing.
        if (interstitialHtmlTag != null) {
            interstitialHtmlTag.callTagFunc(name, params, cb_id);
        } else if (interstitialVideoTag != null) {
            interstitialVideoTag.callTagFunc(name, params, cb_id);
        }

    }

    private void hideBar(Context ctx) {
        View decorView = ((Activity) ctx).getWindow().getDecorView();

        // Stable layout with the navigation and status bars hidden. Sticky immersive mode lets the
        // bars reappear briefly on a swipe and then hide again.
        int uiOptions =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |   // hide nav bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN |         // hide status bar
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(uiOptions);

        // Also lets the window extend beyond the screen decorations. restoreCurrentUiState clears
        // this flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final Window window = ((Activity) ctx).getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    // save original ui options
    private int mOldUiOptions = 0;
    /**
     * Stays UNSPECIFIED until saveCurrentUiState runs, so unlocking before that requests an
     * unspecified orientation.
     */
    private int mOldRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    private void saveCurrentUiState(Context ctx) {
        View decorView = ((Activity) ctx).getWindow().getDecorView();

        mOldUiOptions = decorView.getSystemUiVisibility();
        mOldRequestedOrientation = ((Activity) ctx).getRequestedOrientation();
    }

    private void restoreCurrentUiState(Context ctx) {
        View decorView = ((Activity) ctx).getWindow().getDecorView();

        decorView.setSystemUiVisibility(mOldUiOptions);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final Window window = ((Activity) ctx).getWindow();
            // A value of 0 under the NO_LIMITS mask clears only that flag and leaves the other
            // window flags as they are.
            window.setFlags(0, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    private void addWatermark(Context ctx) {
        boolean isVideo = mType.equals("video");

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(80, 80);
        WatermarkProvider.WatermarkGravity watermarkGravity = WatermarkProvider.WatermarkGravity.GRAVITY_CENTER;
        // Placement rules: a locked portrait layout always puts the watermark bottom-right.
        // Otherwise video goes bottom-left and HTML goes bottom-right, in each case 16 px from the
        // edges.
        if (mLockedOrientation == Configuration.ORIENTATION_PORTRAIT) {
            watermarkGravity = WatermarkProvider.WatermarkGravity.GRAVITY_BOTTOM_RIGHT;
            params.gravity = (Gravity.BOTTOM | Gravity.RIGHT);
            params.setMargins(0, 0, 16, 16);
        } else {
            if (isVideo) {
                watermarkGravity = WatermarkProvider.WatermarkGravity.GRAVITY_BOTTOM_LEFT;
                params.gravity = (Gravity.BOTTOM | Gravity.LEFT);
                params.setMargins(16, 0, 0, 16);
            } else {
                watermarkGravity = WatermarkProvider.WatermarkGravity.GRAVITY_BOTTOM_RIGHT;
                params.gravity = (Gravity.BOTTOM | Gravity.RIGHT);
                params.setMargins(0, 0, 16, 16);
            }
        }
        // The chosen gravity is handed to the provider. The view is then added using the layout
        // params the provider's ImageView carries.
        ImageView imageView = watermarkProvider.getImageView(mContext, WatermarkProvider.WatermarkSize.LARGE, watermarkGravity);
        if (mInterstitialLayout != null) {
            mInterstitialLayout.addView(imageView, imageView.getLayoutParams());
        } else {
            ((Activity) ctx).addContentView(imageView, imageView.getLayoutParams());
        }
    }

    /**
     * Reached through the shared broadcast for every interstitial created and not yet closed. It
     * forwards the signal to this instance's video tag, if it shows one.
     */
    @Override
    public void onInterstitialAdFinished() {

        if (interstitialVideoTag != null) {
            interstitialVideoTag.onInterstitialFinished();
        }

    }
}

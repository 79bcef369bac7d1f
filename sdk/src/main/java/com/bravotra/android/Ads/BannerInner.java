/*
 * Holds one banner ad of width by height dp, sized in pixels from the display density and
 * registered with ControllerEngine under a random guid when built. load checks connectivity, SDK
 * initialisation and the inventory hash, and reports the first unmet one at once. It then asks
 * BravotraSDK to finish loading and, on success, stores the banner's parameters in MFXStorage
 * before calling ControllerEngine.callBannerLoad. The controller answers through setTagHTML, which
 * swaps a new BaseTag into the view on the main thread. destroy undoes both the registration and
 * the tag.
 */
package com.bravotra.android.Ads;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.tags.BaseTag;

import java.util.UUID;

/**
 * One banner ad and its view, width x height dp. load() asks the controller for an ad, the
 * controller's setTagHTML puts the ad's tag into the view, and the controller's events reach the
 * listener through ListenerAPI.
 */
public class BannerInner extends RelativeLayout {

    public interface BannerInnerListener {
        void onBannerLoadFailed(BannerInner banner, String reason);

        void onBannerLoaded(BannerInner banner);

        void onBannerShown(BannerInner banner);

        void onBannerClicked(BannerInner banner, String url);

        void onBannerFinished(BannerInner banner);

        void onBannerClosed(BannerInner banner);
    }

    private final String mGuid;
    private final String mInvh;
    private final int mWidth;
    private final int mHeight;
    private final BannerInnerListener mListener;
    private final Handler mainHandler;
    /**
     * Passed to MFXStorage and BaseTag as the adapter name; it stays "core" unless
     * setBannerAdapterName is called before load or setTagHTML.
     */
    private String mAdapterName = "core";
    /**
     * The only tag child; it is null while no ad is shown, and every tag call checks for that.
     */
    private BaseTag mTag = null;

    public BannerInner(Context context, int width, int height, String invh, BannerInnerListener listener) {
        super(context);
        mWidth = width;
        mHeight = height;
        mInvh = invh;
        mListener = listener;
        // A random UUID, so two banners with the same inventory hash still have distinct guids for
        // the controller.
        mGuid = UUID.randomUUID().toString();
        mainHandler = new Handler(context.getMainLooper());
        float density = getResources().getDisplayMetrics().density;
        // Converts dp to px: 320x50 at density 2.0 gives 640 by 100 px.
        setLayoutParams(new LayoutParams(Math.round(width * density), Math.round(height * density)));
        // Registration happens on construction, before any load; destroy is the method here that
        // calls removeBannerFromMap.
        ControllerEngine.addBannerToMap(this);
    }

    public BannerInnerListener getListener() {
        return mListener;
    }

    public String getGuid() {
        return mGuid;
    }

    public String getInvh() {
        return mInvh;
    }

    public void setBannerAdapterName(String adapterName) {
        mAdapterName = adapterName;
    }

    public void load() {
        final Context ctx = getContext();
        // The three checks fail fast in this order, each calling the listener on the caller's
        // thread, and none of them starts an analytics session.
        if (!MFXUtils.isConnected(ctx)) {
            mListener.onBannerLoadFailed(this, "No internet connection");
            return;
        }
        if (!BravotraSDK.isInitialized()) {
            mListener.onBannerLoadFailed(this, "Bravotra SDK not initialized");
            return;
        }
        if (mInvh == null || mInvh.isEmpty()) {
            mListener.onBannerLoadFailed(this, "No inventory hash set");
            return;
        }
        ReportsQueueManager.getInstance().initAnalyticsSession(ctx, mInvh, "banner");
        ReportsQueueManager.getInstance().addEventLog("load", "banner", ReportsQueueManager.getLineNumber());
        final BannerInner self = this;
        BravotraSDK.sharedInstance(ctx).performSdkLoadWithCompletion(ctx, "BannerLoad", new BravotraSDK.OnLoadSdkCallback() {
            @Override
            public void onLoadResult(String error) {
                // A non-null error from the SDK load ends the load here, without touching storage
                // or the controller.
                if (error != null) {
                    mListener.onBannerLoadFailed(self, error);
                    return;
                }
                // The parameters are written to storage just before callBannerLoad, so that call
                // reads this banner's width, height and hash.
                MFXStorage storage = MFXStorage.sharedInstance(ctx);
                storage.setBasicParams(ctx, mAdapterName);
                storage.setBannerParams(mWidth, mHeight, mInvh);
                storage.setLocationParams(ctx);
                storage.setGDPRParams(ctx);
                ControllerEngine.getInstance().callBannerLoad(ctx, self);
            }
        });
    }

    /**
     * From the controller: shows the ad's tag in the banner view; the controller's callback hears
     * "ok" once the tag is ready.
     */
    public void setTagHTML(final String guid, final String html, final String adResponse, final String cb_id) {
        DLog.v("BravotraSDK", "dbg: ### ==> Banner got setTagHTML cb_id=" + cb_id);
        ReportsQueueManager.getInstance().updateFlags(adResponse);
        // Posting moves the view work to the main looper. closeTagAd runs first, so a new tag
        // replaces the old one instead of stacking on it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                closeTagAd();
                mTag = new BaseTag(getContext(), mAdapterName, html, guid, mInvh, adResponse, mWidth, mHeight, new BaseTag.OnTagReadyCallback() {
                    @Override
                    public void onTagReady(BaseTag tag) {
                        // The controller's callback hears "ok" only once the tag reports ready,
                        // not when setTagHTML returns.
                        ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
                    }
                });
                addView(mTag, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                mTag.load();
            }
        });
    }

    public void callTagFunc(String name, String params, String cb_id) {
        if (mTag != null) {
            mTag.callTagFunc(name, params, cb_id);
        }
    }

    /**
     * Closes, destroys and removes the current tag, then clears mTag, so a second call does
     * nothing.
     */
    public void closeTagAd() {
        if (mTag != null) {
            mTag.closeTagAd();
            mTag.destroy();
            removeView(mTag);
            mTag = null;
        }
    }

    public void onPause() {
        if (mTag != null) mTag.onPause();
    }

    public void onResume() {
        if (mTag != null) mTag.onResume();
    }

    /**
     * Leaves the registry, so no later controller event reaches the listener, and drops the view.
     */
    public void destroy() {
        ControllerEngine.removeBannerFromMap(this);
        closeTagAd();
        // The banner also detaches itself from its parent, so the caller need not remove it from
        // the layout.
        if (getParent() != null) {
            ((android.view.ViewGroup) getParent()).removeView(this);
        }
    }
}

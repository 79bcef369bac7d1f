/*
 * Holds one native ad request, keyed by a random guid and registered with ControllerEngine on
 * construction. load runs the same three fail-fast checks as BannerInner. It then has BravotraSDK
 * finish loading and, on success, writes the basic, inventory hash, location and GDPR parameters
 * to MFXStorage before calling ControllerEngine.callNativeLoad. The answer comes back through
 * handleAdResponse, which parses the response on the main thread and hands the JSONObject to the
 * listener. destroy only unregisters.
 */
package com.bravotra.android.Ads;

import android.content.Context;
import android.os.Handler;

import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.utils.BravoTraRunnable;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One native ad: load() asks the controller, whose nativeReady hands the ad response to
 * handleAdResponse; errors and clicks reach the listener through ListenerAPI.
 */
public class NativeInner {

    public interface NativeInnerListener {
        void onNativeLoaded(NativeInner nativeAd, JSONObject adResponse);

        void onNativeLoadFailed(NativeInner nativeAd, String reason);

        void onNativeClicked(NativeInner nativeAd);
    }

    /**
     * Kept for the checks, the storage calls and the main-thread runnable, since NativeInner is
     * not a View and has no context of its own.
     */
    private final Context mContext;
    private final String mGuid;
    private final String mInvh;
    private final NativeInnerListener mListener;
    private final Handler mainHandler;

    public NativeInner(Context context, String invh, NativeInnerListener listener) {
        mContext = context;
        mInvh = invh;
        mListener = listener;
        mGuid = UUID.randomUUID().toString();
        mainHandler = new Handler(context.getMainLooper());
        ControllerEngine.addNativeToMap(this);
    }

    public NativeInnerListener getListener() {
        return mListener;
    }

    public String getGuid() {
        return mGuid;
    }

    public void load() {
        if (!MFXUtils.isConnected(mContext)) {
            mListener.onNativeLoadFailed(this, "No internet connection");
            return;
        }
        if (!BravotraSDK.isInitialized()) {
            mListener.onNativeLoadFailed(this, "Bravotra SDK not initialized");
            return;
        }
        // A null or empty hash fails here; unlike BannerInner, no event log entry is added once
        // the analytics session starts.
        if (mInvh == null || mInvh.isEmpty()) {
            mListener.onNativeLoadFailed(this, "No inventory hash set");
            return;
        }
        ReportsQueueManager.getInstance().initAnalyticsSession(mContext, mInvh, "native");
        final NativeInner self = this;
        BravotraSDK.sharedInstance(mContext).performSdkLoadWithCompletion(mContext, "NativeLoad", new BravotraSDK.OnLoadSdkCallback() {
            @Override
            public void onLoadResult(String error) {
                if (error != null) {
                    mListener.onNativeLoadFailed(self, error);
                    return;
                }
                MFXStorage storage = MFXStorage.sharedInstance(mContext);
                // The adapter name is always "core" here, as NativeInner has no setter for it.
                storage.setBasicParams(mContext, "core");
                storage.setPrefString(MFXStorage.INVENTORY_HASH, mInvh);
                storage.setLocationParams(mContext);
                storage.setGDPRParams(mContext);
                ControllerEngine.getInstance().callNativeLoad(mContext, self);
            }
        });
    }

    /**
     * From the controller's nativeReady: the listener gets the parsed ad response on the main
     * thread, or the parse error as a failure.
     */
    public void handleAdResponse(final String adResponse) {
        // The flags are updated on the caller's thread before parsing, so a response that later
        // fails to parse has still updated them.
        ReportsQueueManager.getInstance().updateFlags(adResponse);
        final NativeInner self = this;
        mainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                try {
                    mListener.onNativeLoaded(self, new JSONObject(adResponse));
                } catch (JSONException e) {
                    // The listener cannot throw the checked JSONException, so this catch fires
                    // only for the parse, and onNativeLoadFailed never follows onNativeLoaded for
                    // the same response.
                    mListener.onNativeLoadFailed(self, e.getMessage());
                }
            }
        });
    }

    /**
     * Only unregisters: it neither clears the listener nor removes work already posted to
     * mainHandler.
     */
    public void destroy() {
        ControllerEngine.removeNativeFromMap(this);
    }
}

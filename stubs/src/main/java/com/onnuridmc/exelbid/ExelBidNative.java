// Stand-in for ExelBid's native ad: loads answer on the main looper, loaded when the ad unit id is
// set; show fills the bound views, the images with plain colours.
package com.onnuridmc.exelbid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.onnuridmc.exelbid.common.ExelBidError;
import com.onnuridmc.exelbid.common.NativeAsset;
import com.onnuridmc.exelbid.common.NativeViewBinder;
import com.onnuridmc.exelbid.common.OnAdNativeListener;

public class ExelBidNative {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final OnAdNativeListener listener;
    private NativeViewBinder binder;
    private boolean loaded;

    public ExelBidNative(Context context, String adUnitId, OnAdNativeListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    /** The stand-in's ads carry every asset. */
    public void setRequiredAsset(NativeAsset[] assets) {
    }

    /**
     * This stub makes no request: any nonempty ad unit id succeeds.
     */
    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = !TextUtils.isEmpty(adUnitId);
                if (loaded) {
                    listener.onLoaded();
                } else {
                    listener.onFailed(ExelBidError.NO_AD_UNIT_ID);
                }
            }
        });
    }

    public void setNativeViewBinder(NativeViewBinder binder) {
        this.binder = binder;
    }

    /**
     * In this stub, show fills the bound views with fixed text and gray colours rather than a
     * served ad's assets, and it does nothing before a successful load or without a binder.
     */
    public void show() {
        if (!loaded || binder == null) {
            return;
        }
        ((TextView) binder.root.findViewById(binder.titleTextViewId)).setText("ExelBid ad");
        ((TextView) binder.root.findViewById(binder.textTextViewId)).setText("An ad of " + adUnitId);
        ((TextView) binder.root.findViewById(binder.callToActionButtonId)).setText("Open");
        ((ImageView) binder.root.findViewById(binder.mainImageId)).setImageDrawable(new ColorDrawable(Color.LTGRAY));
        ((ImageView) binder.root.findViewById(binder.iconImageId)).setImageDrawable(new ColorDrawable(Color.GRAY));
        ((ImageView) binder.root.findViewById(binder.adInfoImageId)).setImageDrawable(new ColorDrawable(Color.DKGRAY));
        listener.onShow();
    }
}

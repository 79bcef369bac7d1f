// Stand-in for AdPie's InterstitialAd: loads answer on the main looper, loaded when the SDK is
// initialized and the slot id is set; show opens a dialog with a plain placeholder, and closing it
// dismisses the ad.
package com.gomfactory.adpie.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

public class InterstitialAd {
    private static final int NOT_CONFIGURED = 1;

    public interface InterstitialAdListener {
        void onAdLoaded();

        void onAdFailedToLoad(int errorCode);

        void onAdShown();

        void onAdClicked();

        void onAdDismissed();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String slotId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String slotId) {
        this.context = context;
        this.slotId = slotId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = AdPieSDK.getInstance().isInitialized() && !TextUtils.isEmpty(slotId);
                if (loaded) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(NOT_CONFIGURED);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** An ad is shown once. */
    public void show() {
        loaded = false;
        TextView text = new TextView(context);
        text.setText("AdPie");
        text.setBackgroundColor(Color.LTGRAY);
        Dialog dialog = new Dialog(context);
        dialog.setContentView(text);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.onAdDismissed();
            }
        });
        dialog.show();
        listener.onAdShown();
    }

    /** Pending answers are dropped. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}

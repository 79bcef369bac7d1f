// Stand-in for AdPie's banner AdView: loads answer on the main looper, loaded when the SDK is
// initialized and the slot id is set, and a loaded banner shows a plain placeholder.
package com.gomfactory.adpie.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private static final int NOT_CONFIGURED = 1;

    public interface AdListener {
        void onAdLoaded();

        void onAdFailedToLoad(int errCode);

        void onAdClicked();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private String slotId;

    public AdView(Context context) {
        super(context);
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!AdPieSDK.getInstance().isInitialized() || TextUtils.isEmpty(slotId)) {
                    listener.onAdFailedToLoad(NOT_CONFIGURED);
                    return;
                }
                if (getChildCount() == 0) {
                    TextView text = new TextView(getContext());
                    text.setText("AdPie");
                    addView(text);
                }
                setBackgroundColor(Color.LTGRAY);
                listener.onAdLoaded();
            }
        });
    }

    /** Pending answers are dropped. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}

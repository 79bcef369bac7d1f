// Stand-in for Cauly's banner view: reloads answer on the main looper with a chargeable ad when the
// app code is set, a failure when it is missing; a received banner shows a plain placeholder.
package com.fsn.cauly;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CaulyAdView extends FrameLayout {
    private static final int NO_APP_CODE = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CaulyAdViewListener listener;
    private CaulyAdInfo adInfo;

    public CaulyAdView(Context context) {
        super(context);
    }

    public void setAdInfo(CaulyAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public void setAdViewListener(CaulyAdViewListener listener) {
        this.listener = listener;
    }

    public void reload() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adInfo == null || TextUtils.isEmpty(adInfo.appCode)) {
                    listener.onFailedToReceiveAd(CaulyAdView.this, NO_APP_CODE, "no app code");
                    return;
                }
                if (getChildCount() == 0) {
                    TextView text = new TextView(getContext());
                    text.setText("Cauly");
                    addView(text);
                }
                setBackgroundColor(Color.LTGRAY);
                listener.onReceiveAd(CaulyAdView.this, true);
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    /** Pending answers are dropped. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}

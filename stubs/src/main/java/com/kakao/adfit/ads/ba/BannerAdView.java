// Stand-in for Kakao AdFit's BannerAdView: loads answer on the main looper, loaded when the client id
// is set, and a loaded banner shows a plain placeholder.
package com.kakao.adfit.ads.ba;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kakao.adfit.ads.AdListener;

public class BannerAdView extends FrameLayout {
    private static final int NO_CLIENT_ID = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private String clientId;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * This stub makes no request: any nonempty client id loads a gray placeholder.
     */
    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(clientId)) {
                    listener.onAdFailed(NO_CLIENT_ID);
                    return;
                }
                if (getChildCount() == 0) {
                    TextView text = new TextView(getContext());
                    text.setText("AdFit");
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

    /**
     * Empty in this stub, while AdFit's own view pauses its banner refresh here.
     */
    public void pause() {
    }

    public void resume() {
    }
}

// Stand-in for DU's BannerAdView: loads answer on the main looper, loaded when the placement id is in
// the config DuAdNetwork was initialized with; a loaded banner shows a plain placeholder in its
// background style (the stand-in draws no close button).
package com.duapps.ad.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duapps.ad.base.DuAdNetwork;

public class BannerAdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int pid;
    private final BannerListener listener;
    private BannerStyle bgStyle = BannerStyle.STYLE_BLUE;

    /** option: the adapter passes 5; the stand-in does not use it. */
    public BannerAdView(Context context, int pid, int option, BannerListener listener) {
        super(context);
        this.pid = pid;
        this.listener = listener;
    }

    public void setBgStyle(BannerStyle bgStyle) {
        this.bgStyle = bgStyle;
    }

    public void setCloseStyle(BannerCloseStyle closeStyle) {
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!DuAdNetwork.isConfigured(pid)) {
                    listener.onError("placement id " + pid + " not in the config");
                    return;
                }
                if (getChildCount() == 0) {
                    TextView text = new TextView(getContext());
                    text.setText("DU");
                    text.setTextColor(Color.WHITE);
                    addView(text);
                }
                setBackgroundColor(bgStyle.color);
                listener.onAdLoaded();
            }
        });
    }
}

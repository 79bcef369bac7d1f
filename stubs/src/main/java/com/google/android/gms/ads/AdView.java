// Stand-in for Google Mobile Ads' AdView: sized by its AdSize; loads answer on the main looper,
// loaded when the ad unit id and size are set, and a loaded banner shows a plain colour and opens
// on a click.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

public class AdView extends View {
    private static final int NOT_CONFIGURED = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private AdSize adSize;
    private String adUnitId;
    private boolean loaded;

    public AdView(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loaded) {
                    listener.onAdOpened();
                }
            }
        });
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * This stub makes no request: a missing size or ad unit id is reported to the listener as
     * error 1, where the Google SDK throws IllegalStateException instead.
     */
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = adSize != null && !TextUtils.isEmpty(adUnitId);
                if (loaded) {
                    setBackgroundColor(Color.LTGRAY);
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(NOT_CONFIGURED);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int width = adSize.width < 0 ? MeasureSpec.getSize(widthMeasureSpec) : (int) (adSize.width * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize((int) (adSize.height * density), heightMeasureSpec));
    }

    /**
     * Empty in this stub, while the Google SDK's pause and resume stop and restart the ad's
     * refresh and processing.
     */
    public void pause() {
    }

    public void resume() {
    }

    /** Pending answers are dropped. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}

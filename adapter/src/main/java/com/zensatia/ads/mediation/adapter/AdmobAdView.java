/*
 * Shows a Google Mobile Ads banner inside this layout, set up from AdContext local extras. load
 * builds the AdView through initView on its first call, then requests an ad with the shared
 * AdRequest and calls notifyRequest. The AdListener turns SDK load, failure and open events into
 * notifyLoaded, notifyFailed and notifyClicked. Pause, resume and destroy are passed on to the
 * AdView. onDestroy also removes and clears the AdView, so the next load builds a new one from the
 * current extras.
 */
package com.zensatia.ads.mediation.adapter;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zensatia.ads.mediation.AdContext;
import com.zensatia.ads.mediation.common.Utils;

public class AdmobAdView extends BaseAdView {

    /**
     * Built once when the object is created and reused by every loadAd call.
     */
    private AdRequest request = new AdRequest.Builder().build();

    private AdView adView;

    public AdmobAdView(Context context) {
        super(context);
    }


    /**
     * "admob.banner.type" selects the ad size. A missing, empty or unrecognised type falls back to
     * AdSize.BANNER.
     */
    public void initView(AdContext adctx) {
        String unitId = adctx.getLocalExtraValue("admob.banner.id");
        String type = adctx.getLocalExtraValue("admob.banner.type");
        adView = new AdView(getContext());
        boolean isAdaptive = false;
        if (!TextUtils.isEmpty(type)) {
            if ("LARGE_BANNER".equals(type)) {
                adView.setAdSize(AdSize.LARGE_BANNER);
            } else if ("FULL_BANNER".equals(type)) {
                adView.setAdSize(AdSize.FULL_BANNER);
            } else if ("SMART_BANNER".equals(type)) {
                adView.setAdSize(AdSize.SMART_BANNER);
            } else if ("ADAPTIVE_BANNER".equals(type)) {
                isAdaptive = true;
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);

                float widthPixels = outMetrics.widthPixels;
                float density = outMetrics.density;

                // Converts the screen width from pixels to dp for the adaptive size, truncating
                // any fraction. For example, 1080 px at density 3.0 gives 360 dp.
                int adWidth = (int)(widthPixels / density);
                adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth));
            } else {
                adView.setAdSize(AdSize.BANNER);
            }
        } else {
            adView.setAdSize(AdSize.BANNER);
        }

        adView.setAdUnitId(unitId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                notifyFailed();
            }

            @Override
            public void onAdLoaded() {
                notifyLoaded();
            }

            // Opening the ad is what gets reported as a click here.
            @Override
            public void onAdOpened() {
                notifyClicked();
            }

            @Override
            public void onAdLeftApplication() {
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Adaptive banners keep MATCH_PARENT by WRAP_CONTENT. Other sizes use "admob.banner.size",
        // read as dp and converted to pixels, but only when parseSize returns a point.
        if (!isAdaptive) {
            Point point = Utils.parseSize(adctx.getLocalExtraValue("admob.banner.size"));
            if (point != null) {
                params = new LinearLayout.LayoutParams((int) Utils.pxFromDP(getContext(), point.x), (int) Utils.pxFromDP(getContext(), point.y));
            }
        }
        adView.setLayoutParams(params);
        adView.setVisibility(View.VISIBLE);

        setGravity(Gravity.CENTER);
        addView(adView);
    }

    /**
     * initView runs only while no AdView exists. After the first load, later loads reuse the same
     * view and do not reread the extras until onDestroy clears it.
     */
    public void load(AdContext adctx) {
        if (adView == null) {
            initView(adctx);
        }
        adView.loadAd(request);
        notifyRequest();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
            removeView(adView);
            // Cleared so that a later load goes through initView again instead of using a
            // destroyed view.
            adView = null;
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }
}

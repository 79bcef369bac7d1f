/*
 * Shows a Bravotra SDK banner in this layout, configured from "mobfoxhigh.*" local extras.
 * onCreated initializes the SDK. Every load releases the current banner, clears the layout,
 * creates a new banner in initView, starts loading it and calls notifyRequest. The listener
 * attaches the banner view to this layout only on a successful load, then calls notifyLoaded;
 * failures and clicks become notifyFailed and notifyClicked. Pause and resume go to the SDK as a
 * whole, using this view's context.
 */
package com.zensatia.ads.mediation.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravotra.android.BravotraSDK;
import com.zensatia.ads.mediation.AdContext;
import com.zensatia.ads.mediation.common.Utils;

/**
 * Banner adapter over the Bravotra SDK, configured through "mobfoxhigh" keys. A new banner object is
 * created on every load.
 */
public class BravotraHighAdView extends BaseAdView {

    private BravotraSDK.MFXBanner banner;

    public BravotraHighAdView(Context context) {
        super(context);
    }

    /**
     * Width and height default to 320 by 50 and are passed to createBanner as given, with no dp
     * conversion. They change only when "mobfoxhigh.banner.size" parses.
     */
    public void initView(AdContext adctx) {
        String bravotraAppId = adctx.getLocalExtraValue("mobfoxhigh.app.id");
        String bravotraTest = adctx.getLocalExtraValue("mobfoxhigh.app.test");
        String bravotraUnitId = adctx.getLocalExtraValue("mobfoxhigh.banner.id");
        int width = 320;
        int height = 50;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Point sizePoint = Utils.parseSize(adctx.getLocalExtraValue("mobfoxhigh.banner.size"));
        if (sizePoint != null) {
            width = sizePoint.x;
            height = sizePoint.y;
            params = new LinearLayout.LayoutParams((int) Utils.pxFromDP(getContext(), sizePoint.x), (int) Utils.pxFromDP(getContext(), sizePoint.y));
        }
        banner = BravotraSDK.createBanner(this.getContext(), width, height, bravotraUnitId, new BravotraSDK.MFXBannerListener() {
            @Override
            public void onBannerLoadFailed(BravotraSDK.MFXBanner mfxBanner, String s) {
                notifyFailed();
            }

            @Override
            public void onBannerLoaded(BravotraSDK.MFXBanner mfxBanner) {
                // Attaching here means the layout, which load has already emptied, stays empty
                // when the load fails.
                BravotraSDK.addBannerViewTo(mfxBanner, BravotraHighAdView.this);
                notifyLoaded();
            }

            @Override
            public void onBannerShown(BravotraSDK.MFXBanner mfxBanner) {

            }

            @Override
            public void onBannerClosed(BravotraSDK.MFXBanner mfxBanner) {

            }

            @Override
            public void onBannerFinished(BravotraSDK.MFXBanner mfxBanner) {

            }

            @Override
            public void onBannerClicked(BravotraSDK.MFXBanner mfxBanner, String s) {
                notifyClicked();
            }
        });
    }

    public void load(AdContext adctx) {
        // Releases the previous banner and clears its view before a new banner is created.
        if (banner != null) {
            BravotraSDK.releaseBanner(banner);
        }
        // Drops the view of the banner that was just released.
        removeAllViews();
        initView(adctx);
        setGravity(Gravity.CENTER);
        // The banner loaded here is the one initView created a moment earlier.
        BravotraSDK.loadBanner(banner);
        notifyRequest();
    }

    @Override
    public void onCreated(AdContext adctx) {
        super.onCreated(adctx);
        BravotraSDK.init(this.getContext());
    }

    @Override
    public void onDestroy() {
        if (banner != null) {
            com.bravotra.android.BravotraSDK.releaseBanner(banner);
            // Nulled so that the next load skips releasing an already released banner.
            banner = null;
        }
    }

    @Override
    public void onPause() {
        BravotraSDK.onPause(getContext());
    }

    @Override
    public void onResume() {
        BravotraSDK.onResume(getContext());
    }
}

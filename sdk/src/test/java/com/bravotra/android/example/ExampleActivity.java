/*
 * Chains two ads in one Activity: onCreate puts a FrameLayout on screen, initializes BravotraSDK,
 * builds a banner and an InterstitialInner, each with a listener, and only then calls loadBanner.
 * The banner's loaded callback adds its view to the slot and starts the interstitial load, and the
 * interstitial's loaded callback shows it at once. The lifecycle methods forward pause, resume,
 * back and destroy to the SDK and the interstitial.
 */
package com.bravotra.android.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.BravotraSDK;

/**
 * The SDK's example app: a banner through BravotraSDK, then an interstitial through
 * InterstitialInner, shown once loaded; it prints every listener event.
 */
public class ExampleActivity extends Activity {
    static final String BANNER_INVH = "3f9a1c2e7b5d4e60a8c1f2b3d4e5f601";
    static final String INTERSTITIAL_INVH = "3f9a1c2e7b5d4e60a8c1f2b3d4e5f602";

    /**
     * Container that the loaded banner view is added to; it is also the whole content view.
     */
    private FrameLayout bannerSlot;
    private BravotraSDK.MFXBanner banner;
    private InterstitialInner interstitial;

    static void print(String event) {
        System.out.println("example app: " + event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bannerSlot = new FrameLayout(this);
        setContentView(bannerSlot);
        BravotraSDK.init(this);
        banner = BravotraSDK.createBanner(this, 320, 50, BANNER_INVH, new BravotraSDK.MFXBannerListener() {
            public void onBannerLoadFailed(BravotraSDK.MFXBanner b, String reason) { print("banner failed: " + reason); }
            public void onBannerShown(BravotraSDK.MFXBanner b) { print("banner shown"); }
            public void onBannerClosed(BravotraSDK.MFXBanner b) { print("banner closed"); }
            public void onBannerFinished(BravotraSDK.MFXBanner b) { print("banner finished"); }
            public void onBannerClicked(BravotraSDK.MFXBanner b, String url) { print("banner clicked " + url); }

            public void onBannerLoaded(BravotraSDK.MFXBanner b) {
                print("banner loaded");
                BravotraSDK.addBannerViewTo(b, bannerSlot);
                // The interstitial is requested only here, so it loads only after a banner has
                // loaded, and a failed banner leaves it unloaded.
                interstitial.load();
            }
        });
        // Created before loadBanner at the end of onCreate, since onBannerLoaded above calls load
        // on this field.
        interstitial = new InterstitialInner(this, INTERSTITIAL_INVH, false, new InterstitialInner.InterstitialInnerListener() {
            public void onInterstitialLoadFailed(InterstitialInner ad, String reason) { print("interstitial failed: " + reason); }
            public void onInterstitialClosed(InterstitialInner ad) { print("interstitial closed"); }
            public void onInterstitialClicked(InterstitialInner ad, String url) { print("interstitial clicked " + url); }
            public void onInterstitialShown(InterstitialInner ad) { print("interstitial shown"); }
            public void onInterstitialFinished(InterstitialInner ad) { print("interstitial finished"); }

            public void onInterstitialLoaded(InterstitialInner ad) {
                print("interstitial loaded");
                ad.show();
            }
        });
        BravotraSDK.loadBanner(banner);
    }

    @Override
    protected void onPause() {
        // Ads pause before the Activity's own onPause and resume after its onResume, in the
        // reverse order.
        BravotraSDK.onPause(this);
        interstitial.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BravotraSDK.onResume(this);
        interstitial.onResume(this);
    }

    @Override
    public void onBackPressed() {
        // When the interstitial returns true, it has handled the back press and the Activity's
        // default action is skipped.
        if (!interstitial.onBackPressed(this)) super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        BravotraSDK.releaseBanner(banner);
        interstitial.onDestroy();
        super.onDestroy();
    }
}

/*
 * Walks through the host's side for every adapter in turn and prints each notification with the
 * adapter's class name instead of asserting. The banners are added to one FrameLayout and given a
 * shared listener, then onCreated and load run with the extras of each slot. The AdpieInterstitial
 * shows itself from its loaded callback. The Bravotra banners load through the SDK while this code
 * answers for the controller. Only the idle call and controllerServesTheBanner drain posted work,
 * so the printed order depends on when each network's answer runs.
 */
package com.zensatia.ads.mediation.adapter;

import static com.bravotra.android.TestSupport.freshSdk;
import static com.zensatia.ads.mediation.adapter.AdapterTest.ctx;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.zensatia.ads.mediation.AdContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The mediation host's part: each adapter built with the extras of its slot, its listener set, created
 * and loaded; prints what each adapter notifies. Run with
 * mvn -B -pl adapter -am test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HostExample {

    /**
     * Starts each line with the adapter's simple class name, so lines from different adapters can
     * be told apart in the mixed output.
     */
    static void print(Object adapter, String event) {
        System.out.println(adapter.getClass().getSimpleName() + ": " + event);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout slot = new FrameLayout(activity);
        activity.setContentView(slot);

        // LinkedHashMap keeps insertion order, so the adapters are added, created and loaded in
        // the order listed.
        Map<BaseAdView, AdContext> banners = new LinkedHashMap<>();
        banners.put(new AdfitAdView(activity), ctx("adfit.banner.id", "DAN-1"));
        banners.put(new AdpieAdView(activity), ctx("adpie.app.id", "app-1", "adpie.banner.id", "slot-1"));
        banners.put(new CaulyAdView(activity), ctx("cauly.banner.id", "app-1"));
        banners.put(new MopubAdView(activity), ctx("mopub.banner.id", "unit-1"));
        banners.put(new OnnuriAdView(activity), ctx("onuri.banner.id", "unit-1"));
        banners.put(new SmaatoAdView(activity), ctx("smaato.app.id", "1100", "smaato.banner.id", "1300"));
        banners.put(new AdmobAdView(activity), ctx("admob.banner.id", "unit-1", "admob.banner.type", "LARGE_BANNER"));
        banners.put(new FreakoutIDAdView(activity), ctx("freakoutid.app.id", "media-1", "freakoutid.banner.id", "spot-1"));
        // FreakoutVNAdView takes its unit from freakout.banner.id, without "vn", just as
        // NativeAdViewsTest passes it.
        banners.put(new FreakoutVNAdView(activity), ctx("freakoutvn.app.id", "media-2", "freakout.banner.id", "spot-2"));
        banners.put(new DuAdView(activity), ctx("du.banner.id", "1001"));

        BaseAdView.AdViewListener listener = new BaseAdView.AdViewListener() {
            @Override public void onAdViewRequest(BaseAdView adView) { print(adView, "request"); }
            @Override public void onAdViewLoaded(BaseAdView adView) { print(adView, "loaded"); }
            @Override public void onAdViewFailed(BaseAdView adView) { print(adView, "failed"); }
            @Override public void onAdViewClicked(BaseAdView adView) { print(adView, "clicked"); }
        };
        for (Map.Entry<BaseAdView, AdContext> banner : banners.entrySet()) {
            BaseAdView adView = banner.getKey();
            // Each adapter joins the slot before onCreated and load, in the same order
            // AdapterTest.create uses.
            slot.addView(adView);
            adView.setAdViewListener(listener);
            adView.onCreated(banner.getValue());
            adView.load(banner.getValue());
        }

        final AdpieInterstitial interstitial = new AdpieInterstitial();
        interstitial.setInterstitialListener(new BaseInterstitial.InterstitialListener() {
            @Override public void onInterstitialRequest(BaseInterstitial ad) { print(ad, "request"); }
            // Showing from inside the loaded callback waits for the ad; AdpieInterstitialTest
            // shows that calling show earlier does nothing.
            @Override public void onInterstitialLoaded(BaseInterstitial ad) { print(ad, "loaded"); ad.show(); }
            @Override public void onInterstitialFailed(BaseInterstitial ad) { print(ad, "failed"); }
            @Override public void onInterstitialShown(BaseInterstitial ad) { print(ad, "shown"); }
            @Override public void onInterstitialDismissed(BaseInterstitial ad) { print(ad, "dismissed"); }
        });
        interstitial.requestInterstitial(activity, ctx("adpie.app.id", "app-1", "adpie.interstital.id", "slot-2"));
        // Runs the posted work, so the interstitial can load, show and report, and the earlier
        // banners' answers arrive.
        shadowOf(Looper.getMainLooper()).idle();

        // The Bravotra adapters go through the SDK, against the stand-in ad server; the host example
        // plays the SDK controller script's part for each banner in turn.
        freshSdk();
        for (BaseAdView adView : new BaseAdView[] {new BravotraAdView(activity), new BravotraHighAdView(activity), new BravotraMidAdView(activity)}) {
            // Each Bravotra adapter gets its own config with the shared inventory hash and a
            // 320x50 size.
            AdContext adctx = BravotraAdViewsTest.slot(BravotraAdViewsTest.INVH, "320x50");
            slot.addView(adView);
            adView.setAdViewListener(listener);
            adView.onCreated(adctx);
            adView.load(adctx);
            // Serves each banner before the loop creates the next adapter, so each controller
            // answer goes to the banner just loaded.
            BravotraAdViewsTest.controllerServesTheBanner();
        }
    }
}

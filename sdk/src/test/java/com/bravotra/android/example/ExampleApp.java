/*
 * Drives ExampleActivity end to end under Robolectric in place of the controller script. Each
 * awaitControllerCall waits for the SDK to call the script, and the test then feeds ad HTML
 * through ControllerEngine and events through ListenerAPI. The calls must follow the activity's
 * chain, since each event makes the activity issue the next awaited call.
 */
package com.bravotra.android.example;

import static com.bravotra.android.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravotra.android.JSInterface.ListenerAPI;
import com.bravotra.android.core.javascriptengine.ControllerEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * Runs the example app against the stand-in ad server and plays the controller script's part.
 * mvn -B -pl sdk -am test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        freshSdk();
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();

        String banner = awaitControllerCall("mfLoadBanner");
        ControllerEngine controller = (ControllerEngine) controllerObject("ControllerAPI");
        ListenerAPI events = (ListenerAPI) controllerObject("ListenerAPI");
        controller.setTagHTML(banner, "<html><body>banner ad</body></html>", "{\"ad\":\"banner\"}", "cb1");
        // This event must reach onBannerLoaded, the only place that loads the interstitial, or the
        // next wait gets no mfLoadInterstitial.
        events.bannerLoaded(banner);
        events.bannerShown(banner);

        String interstitial = awaitControllerCall("mfLoadInterstitial");
        String response = "{\"ad\":\"<p>interstitial ad</p>\",\"type\":\"html\"}";
        // onInterstitialLoaded shows the ad at once, which produces the mfShowInterstitial awaited
        // next.
        events.interstitialLoaded(interstitial, response);
        awaitControllerCall("mfShowInterstitial");
        controller.setTagHTML(interstitial, "<html><body>interstitial ad</body></html>", response, "cb2");
        events.interstitialShown(interstitial);
        events.interstitialClicked(interstitial, "https://landing.example/");
        controller.closeTagAd(interstitial);
        events.interstitialClosed(interstitial);
        // Runs what is still queued on the main looper before the lifecycle is driven to destroy.
        shadowOf(Looper.getMainLooper()).idle();

        app.pause().resume().destroy();
    }
}

/*
 * Runs the three Bravotra banner adapters through the real SDK. TestSupport's freshSdk,
 * awaitControllerCall and controllerObject let the test take the controller script's part. Each
 * adapter must report request, loaded and clicked, and show one child. A reload must keep a single
 * registered banner, and destroy must drop the adapter's child.
 */
package com.zensatia.ads.mediation.adapter;

import static com.bravotra.android.TestSupport.*;
import static org.junit.Assert.*;

import com.bravotra.android.JSInterface.ListenerAPI;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.zensatia.ads.mediation.AdContext;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The Bravotra adapters go through the real SDK; the test plays its controller script's part. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BravotraAdViewsTest extends AdapterTest {
    static final String INVH = "7c2e5a9b1d3f4c80b6e2a4c6d8f0a701";

    /** The host's config of a Bravotra slot: each copy reads its own prefix of these keys. */
    static AdContext slot(final String invh, final String size) {
        // Answers any key ending in .banner.id or .banner.size whatever its prefix, so one config
        // serves all three adapters; every other key reads as null.
        return new AdContext(new HashMap<String, String>()) {
            @Override
            public String getLocalExtraValue(String key) {
                return key.endsWith(".banner.id") ? invh : key.endsWith(".banner.size") ? size : null;
            }
        };
    }

    /** Plays the controller: the banner's tag, then loaded and a click. */
    static void controllerServesTheBanner() throws Exception {
        // The guid returned here ties the tag and the events to the banner the adapter has just
        // created.
        String guid = awaitControllerCall("mfLoadBanner");
        ((ControllerEngine) controllerObject("ControllerAPI")).setTagHTML(guid, "<html>ad</html>", "{\"ad\":\"x\"}", "cb1");
        ListenerAPI events = (ListenerAPI) controllerObject("ListenerAPI");
        events.bannerLoaded(guid);
        events.bannerClicked(guid, "https://landing.example/");
        idle();
    }

    void loadsThroughTheSdk(BaseAdView adView) throws Exception {
        freshSdk();
        load(adView, slot(INVH, "300x250"));
        controllerServesTheBanner();
        assertEquals(List.of("request", "loaded", "clicked"), events);
        assertShown(adView);
        adView.load(slot(INVH, "300x250"));
        // Loading again on the same adapter must leave only one banner in ControllerEngine's
        // registry.
        assertEquals("a refresh releases the banner it replaces", 1, ControllerEngine.getBanners().size());
        adView.onPause();
        adView.onResume();
        adView.onDestroy();
        assertEquals(0, adView.getChildCount());
    }

    @Test
    public void bravotraAdViewLoadsThroughTheSdk() throws Exception {
        loadsThroughTheSdk(new BravotraAdView(activity));
    }

    @Test
    public void bravotraHighAdViewLoadsThroughTheSdk() throws Exception {
        loadsThroughTheSdk(new BravotraHighAdView(activity));
    }

    @Test
    public void bravotraMidAdViewLoadsThroughTheSdk() throws Exception {
        loadsThroughTheSdk(new BravotraMidAdView(activity));
    }

    @Test
    public void missingUnitIdFails() throws Exception {
        freshSdk();
        load(new BravotraAdView(activity), slot(null, null));
        // A missing inventory hash is reported as failed before the request notice, the reverse of
        // a normal load.
        assertEquals(List.of("failed", "request"), events);
    }
}

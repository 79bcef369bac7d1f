/*
 * Checks AdpieInterstitial's notification order through a full request, show and dismissal. It
 * also checks that show before the ad has loaded opens no dialog and adds no notification after
 * request.
 */
package com.zensatia.ads.mediation.adapter;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

@ConscryptMode(ConscryptMode.Mode.OFF)
public class AdpieInterstitialTest extends AdapterTest {

    private AdpieInterstitial request() {
        AdpieInterstitial ad = new AdpieInterstitial();
        ad.setInterstitialListener(this);
        ad.requestInterstitial(activity, ctx("adpie.app.id", "app", "adpie.interstital.id", "slot"));
        return ad;
    }

    @Test
    public void loadsShowsAndIsDismissed() {
        AdpieInterstitial ad = request();
        // Idling lets the posted load answer arrive, so show finds a loaded ad; without it this
        // case turns into showBeforeLoadedDoesNothing.
        idle();
        ad.show();
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertEquals(asList("request", "loaded", "shown", "dismissed"), events);
    }

    @Test
    public void showBeforeLoadedDoesNothing() {
        request().show();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(singletonList("request"), events);
    }
}

/*
 * Checks the adapters that fill a native layout: OnnuriAdView and the two Freakout views. A served
 * ad fills the layout's na_title text and, for Freakout, the moreAction label, and a click on the
 * first child is reported. Other cases check that a load answered after onDestroy, or an empty ad
 * list, reports failed rather than loaded.
 */
package com.zensatia.ads.mediation.adapter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

import java.util.Collections;

import jp.fout.rfp.android.sdk.instream.RFPInstreamAdPlacerListener;

@ConscryptMode(ConscryptMode.Mode.OFF)
public class NativeAdViewsTest extends AdapterTest {

    @Test
    public void onnuri() {
        OnnuriAdView adView = load(new OnnuriAdView(activity), ctx("onuri.banner.id", "unit"));
        idle();
        assertEquals(asList("request", "loaded"), events);
        assertShown(adView);
        assertEquals("ExelBid ad", ((TextView) adView.findViewById(R.id.na_title)).getText().toString());
    }

    @Test
    public void onnuriLoadAnsweredAfterDestroyFails() {
        // Destroying before idle makes the network's answer arrive after destroy, and the adapter
        // must turn that answer into failed.
        load(new OnnuriAdView(activity), ctx("onuri.banner.id", "unit")).onDestroy();
        idle();
        assertEquals(asList("request", "failed"), events);
    }

    @Test
    public void freakoutId() {
        assertFreakout(load(new FreakoutIDAdView(activity), ctx("freakoutid.app.id", "media", "freakoutid.banner.id", "spot")));
    }

    @Test
    public void freakoutVn() {
        assertFreakout(load(new FreakoutVNAdView(activity), ctx("freakoutvn.app.id", "media", "freakout.banner.id", "spot")));
    }

    private void assertFreakout(BaseAdView adView) {
        idle();
        assertShown(adView);
        assertEquals("RFP ad", ((TextView) adView.findViewById(R.id.na_title)).getText().toString());
        assertEquals("More", ((TextView) adView.findViewById(R.id.moreAction)).getText().toString());
        adView.getChildAt(0).performClick();
        assertEquals(asList("request", "loaded", "clicked"), events);
    }

    @Test
    public void freakoutLoadAnsweredAfterDestroyFails() {
        load(new FreakoutIDAdView(activity), ctx("freakoutid.app.id", "media", "freakoutid.banner.id", "spot")).onDestroy();
        idle();
        assertEquals(asList("request", "failed"), events);
    }

    @Test
    public void freakoutEmptyAdListFails() throws Exception {
        FreakoutIDAdView adView = load(new FreakoutIDAdView(activity), ctx("freakoutid.app.id", "media", "freakoutid.banner.id", "spot"));
        // adPlacer is read straight from the adapter, and its private listener is then fetched by
        // reflection, so the test can deliver an empty list.
        RFPInstreamAdPlacerListener listener = listenerOf(adView.adPlacer);
        listener.onAdsLoaded(Collections.emptyList());
        assertEquals(asList("request", "failed"), events);
        // An empty list also leaves the adapter without any child view.
        assertEquals(0, adView.getChildCount());
    }
}

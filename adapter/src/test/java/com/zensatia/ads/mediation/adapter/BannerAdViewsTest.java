/*
 * Drives each banner adapter through the host's create-and-load steps and checks the notifications
 * and the view each one leaves. A successful load reports request then loaded and shows exactly
 * one visible child. Other cases cover failures before and after the request notice, AdmobAdView's
 * type and size options, and CaulyAdView's rebuild on resume. The last case checks that pause,
 * resume and destroy leave every adapter without children.
 */
package com.zensatia.ads.mediation.adapter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.fsn.cauly.CaulyAdViewListener;
import com.zensatia.ads.mediation.AdContext;

import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

import java.util.List;

@ConscryptMode(ConscryptMode.Mode.OFF)
public class BannerAdViewsTest extends AdapterTest {
    /**
     * The sequence a successful load must produce; tests compare the whole list, so any extra
     * notification makes them fail.
     */
    final List<String> loaded = asList("request", "loaded");

    @Test
    public void adfit() {
        AdfitAdView adView = load(new AdfitAdView(activity), ctx("adfit.banner.id", "DAN-1"));
        idle();
        assertEquals(loaded, events);
        assertShown(adView);
    }

    @Test
    public void adfitWithoutIdFails() {
        // With no adfit.banner.id the adapter still reports request before failed, so the host
        // sees an attempt even for an empty config.
        load(new AdfitAdView(activity), ctx());
        idle();
        assertEquals(asList("request", "failed"), events);
    }

    @Test
    public void adpie() {
        AdpieAdView adView = load(new AdpieAdView(activity), ctx("adpie.app.id", "app", "adpie.banner.id", "slot"));
        idle();
        assertEquals(loaded, events);
        assertShown(adView);
    }

    @Test
    public void cauly() {
        CaulyAdView adView = load(new CaulyAdView(activity), ctx("cauly.banner.id", "app"));
        idle();
        assertEquals(loaded, events);
        assertShown(adView);
    }

    @Test
    public void caulyNonChargeableFailsAndResumeRebuildsUntilAnAdArrives() throws Exception {
        CaulyAdView adView = load(new CaulyAdView(activity), ctx("cauly.banner.id", "app"));
        // Keeps the network view from the first load, to prove that onResume swapped in a new one.
        View first = adView.getChildAt(0);
        adView.onResume();
        View rebuilt = adView.getChildAt(0);
        assertNotSame(first, rebuilt);
        // Reaches the rebuilt view's own listener to play a non-chargeable answer (false); the
        // adapter must report it as failed and hide the view with GONE.
        CaulyAdViewListener listener = listenerOf(rebuilt);
        listener.onReceiveAd((com.fsn.cauly.CaulyAdView) rebuilt, false);
        assertEquals(asList("request", "failed"), events);
        assertEquals(View.GONE, rebuilt.getVisibility());
        // After that failure, a further onResume keeps the same child instead of building another.
        adView.onResume();
        assertSame(rebuilt, adView.getChildAt(0));
    }

    @Test
    public void mopub() {
        MopubAdView adView = load(new MopubAdView(activity), ctx("mopub.banner.id", "unit"));
        idle();
        assertEquals(loaded, events);
        assertShown(adView);
    }

    @Test
    public void smaato() {
        SmaatoAdView adView = load(new SmaatoAdView(activity), ctx("smaato.app.id", "1100", "smaato.banner.id", "1300"));
        idle();
        assertEquals(loaded, events);
        assertShown(adView);
    }

    @Test
    public void du() {
        DuAdView adView = load(new DuAdView(activity), ctx("du.banner.id", "1001"));
        idle();
        assertEquals(loaded, events);
        assertShown(adView);
    }

    @Test
    public void smaatoAndDuIdsThatAreNotNumbersStopLoadBeforeAnyRequest() {
        // A non-numeric Smaato app id or Du banner id escapes load as NumberFormatException before
        // any notify call. The events list therefore stays empty, and the host gets the exception
        // instead of a failed notice.
        AdContext smaatoCtx = ctx("smaato.app.id", "app", "smaato.banner.id", "1300");
        SmaatoAdView smaato = create(new SmaatoAdView(activity), smaatoCtx);
        assertThrows(NumberFormatException.class, () -> smaato.load(smaatoCtx));
        AdContext duCtx = ctx("du.banner.id", "banner");
        DuAdView du = create(new DuAdView(activity), duCtx);
        assertThrows(NumberFormatException.class, () -> du.load(duCtx));
        assertTrue(events.isEmpty());
    }

    @Test
    public void admob() {
        AdmobAdView adView = load(new AdmobAdView(activity), ctx("admob.banner.id", "unit"));
        idle();
        assertShown(adView);
        // The default banner child measures 50 high, against 100 for LARGE_BANNER below, and a
        // performClick on it is reported as clicked.
        assertEquals(50, adView.getChildAt(0).getHeight());
        adView.getChildAt(0).performClick();
        assertEquals(asList("request", "loaded", "clicked"), events);
    }

    @Test
    public void admobBannerTypesAndSize() {
        AdmobAdView large = load(new AdmobAdView(activity), ctx("admob.banner.id", "unit", "admob.banner.type", "LARGE_BANNER"));
        AdmobAdView sized = load(new AdmobAdView(activity), ctx("admob.banner.id", "unit", "admob.banner.size", "300x250"));
        // With ADAPTIVE_BANNER the given size is ignored and the child gets MATCH_PARENT by
        // WRAP_CONTENT, while admob.banner.size alone gives exactly 300 by 250.
        AdmobAdView adaptive = load(new AdmobAdView(activity),
                ctx("admob.banner.id", "unit", "admob.banner.type", "ADAPTIVE_BANNER", "admob.banner.size", "300x250"));
        idle();
        assertEquals(100, large.getChildAt(0).getHeight());
        ViewGroup.LayoutParams params = sized.getChildAt(0).getLayoutParams();
        assertEquals(asList(300, 250), asList(params.width, params.height));
        params = adaptive.getChildAt(0).getLayoutParams();
        assertEquals(asList(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), asList(params.width, params.height));
    }

    @Test
    public void pauseResumeAndDestroyReleaseTheNetworksView() {
        // Covers nine adapters with minimal configs, including OnnuriAdView and FreakoutIDAdView,
        // whose loading NativeAdViewsTest checks.
        BaseAdView[] adViews = {
                load(new AdfitAdView(activity), ctx("adfit.banner.id", "DAN-1")),
                load(new AdpieAdView(activity), ctx("adpie.app.id", "app", "adpie.banner.id", "slot")),
                load(new CaulyAdView(activity), ctx("cauly.banner.id", "app")),
                load(new MopubAdView(activity), ctx("mopub.banner.id", "unit")),
                load(new OnnuriAdView(activity), ctx("onuri.banner.id", "unit")),
                load(new SmaatoAdView(activity), ctx("smaato.app.id", "1100", "smaato.banner.id", "1300")),
                load(new AdmobAdView(activity), ctx("admob.banner.id", "unit")),
                load(new FreakoutIDAdView(activity), ctx("freakoutid.app.id", "media", "freakoutid.banner.id", "spot")),
                load(new DuAdView(activity), ctx("du.banner.id", "1001"))};
        idle();
        for (BaseAdView adView : adViews) {
            adView.onPause();
            adView.onResume();
            adView.onDestroy();
            // The class name labels a failing assertion, since all nine adapters run in one test.
            assertEquals(adView.getClass().getSimpleName(), 0, adView.getChildCount());
        }
    }
}

/*
 * Shared base for the adapter tests. It builds a Robolectric activity whose content is one
 * FrameLayout and plays the host's steps on an adapter: add it to the slot, set this object as
 * listener, call onCreated, then load. Every banner and interstitial notification is recorded as a
 * short string in events, so a subclass can compare whole sequences. idle drains the main looper
 * so that posted answers run before the assertions. listenerOf reads a private listener field by
 * reflection, so a test can replay an answer the network object would not give by itself.
 */
package com.zensatia.ads.mediation.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.zensatia.ads.mediation.AdContext;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the mediation host does with an adapter, and a record of what the adapters notify. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AdapterTest implements BaseAdView.AdViewListener, BaseInterstitial.InterstitialListener {
    /**
     * Both listener interfaces write the same strings for request, loaded and failed, so a test
     * compares one ordered list whichever kind of adapter it drives.
     */
    final List<String> events = new ArrayList<>();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final FrameLayout slot = new FrameLayout(activity);

    AdapterTest() {
        activity.setContentView(slot);
    }

    /**
     * Reads the arguments in pairs as key then value: ctx("a","1","b","2") gives {a=1, b=2}. An
     * odd count throws ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps
     * its last value.
     */
    static AdContext ctx(String... keysAndValues) {
        Map<String, String> extras = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new AdContext(extras);
    }

    <T extends BaseAdView> T create(T adView, AdContext adctx) {
        // Adding the adapter to the slot first gives it a parent, which bringAdViewToFront needs
        // before it can raise the view.
        slot.addView(adView);
        adView.setAdViewListener(this);
        adView.onCreated(adctx);
        return adView;
    }

    <T extends BaseAdView> T load(T adView, AdContext adctx) {
        create(adView, adctx).load(adctx);
        return adView;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The adapter is visible and shows the network's view. */
    static void assertShown(BaseAdView adView) {
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals(1, adView.getChildCount());
        assertEquals(View.VISIBLE, adView.getChildAt(0).getVisibility());
    }

    /** The listener an adapter set on a stand-in, to play an answer the stand-in does not give. */
    @SuppressWarnings("unchecked")
    static <T> T listenerOf(Object standIn) throws Exception {
        Field field = standIn.getClass().getDeclaredField("listener");
        field.setAccessible(true);
        return (T) field.get(standIn);
    }

    @Override public void onAdViewRequest(BaseAdView adView) { events.add("request"); }
    @Override public void onAdViewLoaded(BaseAdView adView) { events.add("loaded"); }
    @Override public void onAdViewFailed(BaseAdView adView) { events.add("failed"); }
    @Override public void onAdViewClicked(BaseAdView adView) { events.add("clicked"); }
    @Override public void onInterstitialRequest(BaseInterstitial ad) { events.add("request"); }
    @Override public void onInterstitialLoaded(BaseInterstitial ad) { events.add("loaded"); }
    @Override public void onInterstitialFailed(BaseInterstitial ad) { events.add("failed"); }
    @Override public void onInterstitialShown(BaseInterstitial ad) { events.add("shown"); }
    @Override public void onInterstitialDismissed(BaseInterstitial ad) { events.add("dismissed"); }
}

/*
 * Checks that events the controller script reports through its ListenerAPI interface reach the
 * listener of the ad whose guid they carry, delivered on the main looper. setUp clears the SDK's
 * static state with freshSdk, builds a host activity and initialises the SDK. The first test sends
 * a native ad's load request through the controller and then plays the script's ready, click and
 * error calls. The second test builds its own ListenerAPI and checks that unknown guids and an ad
 * destroyed before delivery produce no callbacks.
 */
package com.bravotra.android;

import static com.bravotra.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;

import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.Ads.NativeInner;
import com.bravotra.android.JSInterface.ListenerAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ControllerEventsTest {
    /**
     * Listener callbacks append here in arrival order, and the assertions compare the whole list,
     * so both order and count matter.
     */
    final List<String> events = new ArrayList<>();
    Activity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before init so that init finds no singleton or registry entry left over from an
        // earlier test.
        freshSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BravotraSDK.init(activity);
    }

    @Test
    public void nativeAdLoadsThroughTheController() throws Exception {
        NativeInner ad = new NativeInner(activity, BANNER_INVH, new NativeInner.NativeInnerListener() {
            public void onNativeLoaded(NativeInner n, JSONObject response) { events.add("loaded " + response.optString("title")); }
            public void onNativeLoadFailed(NativeInner n, String reason) { events.add("failed: " + reason); }
            public void onNativeClicked(NativeInner n) { events.add("clicked"); }
        });
        ad.load();
        // Blocks until the controller has evaluated a new mfLoadNative call and returns its first
        // argument, the guid that the later ListenerAPI calls must carry.
        String guid = awaitControllerCall("mfLoadNative");
        assertTrue(lastControllerCall().contains("\"s\":\"" + BANNER_INVH + "\""));
        // This is the object registered on the controller WebView, so calling it is what the
        // script itself would do.
        ListenerAPI api = (ListenerAPI) controllerObject("ListenerAPI");
        api.nativeReady(guid, "{\"title\":\"Shoes\"}");
        api.nativeClick(guid);
        api.nativeError(guid, "expired");
        // Runs whatever the ListenerAPI calls posted to the main looper, so the list is complete
        // before the assertion.
        shadowOf(activity.getMainLooper()).idle();
        // The loaded entry takes the title from the JSON given to nativeReady, and the order
        // matches the order of the three calls.
        assertEquals(List.of("loaded Shoes", "clicked", "failed: expired"), events);
    }

    @Test
    public void eventsReachOnlyRegisteredAds() {
        InterstitialInner ad = new InterstitialInner(activity, INTERSTITIAL_INVH, true, new InterstitialInner.InterstitialInnerListener() {
            public void onInterstitialLoaded(InterstitialInner i) { events.add("loaded"); }
            public void onInterstitialLoadFailed(InterstitialInner i, String reason) { events.add("failed: " + reason); }
            public void onInterstitialClosed(InterstitialInner i) { events.add("closed"); }
            public void onInterstitialClicked(InterstitialInner i, String url) { events.add("clicked " + url); }
            public void onInterstitialShown(InterstitialInner i) { events.add("shown"); }
            public void onInterstitialFinished(InterstitialInner i) { events.add("finished"); }
        });
        // No load happens here, so the ad is known only by the guid it received at construction.
        ListenerAPI api = new ListenerAPI(activity, new Handler(activity.getMainLooper()));
        // For this interstitial, the rewarded shown and click events become onInterstitialShown
        // and onInterstitialClicked with the URL.
        api.rewardedShown(ad.getGuid());
        api.rewardedClicked(ad.getGuid(), "https://landing.example/");
        // None of these three calls for an unknown guid may add an entry, which the two-item
        // assertion checks.
        api.interstitialClicked("unknown-guid", "https://other.example/");
        api.bannerLoaded("unknown-guid");
        api.nativeReady("unknown-guid", "{}");
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(List.of("shown", "clicked https://landing.example/"), events);

        api.interstitialLoaded(ad.getGuid(), "{\"ad\":\"x\"}");
        api.interstitialShown(ad.getGuid());
        api.interstitialClosed(ad.getGuid());
        // onDestroy runs before the looper is idled, and the test expects none of the three queued
        // events to reach the listener.
        ad.onDestroy();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(2, events.size());
    }
}

/*
 * Drives an InterstitialInner through the controller from load to destroy. loaded() initialises
 * the SDK, waits for the mfLoadInterstitial call and answers it with interstitialLoaded. shown()
 * calls show, checks for mfShowInterstitial and answers with setTagHTML, returning the overlay
 * added to the activity. pageLoads() completes the tag's WebView load so the tag answers the
 * controller's callback. The tests cover a plain ad's full cycle, a rewarded video's callback
 * request, error paths and landscape sizing, with listener callbacks recorded in events.
 */
package com.bravotra.android;

import static com.bravotra.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.JSInterface.ListenerAPI;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.tags.BaseTag;
import com.bravotra.android.core.tags.InterstitialHtmlTag;
import com.bravotra.android.core.tags.InterstitialVideoTag;
import com.bravotra.stub.StubAdServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InterstitialTest {
    /**
     * Used as the controller's load answer in loaded(); it carries the ad markup, its type and a
     * cpm.
     */
    static final String HTML_RESPONSE = "{\"ad\":\"<p>ad</p>\",\"type\":\"html\",\"cpm\":2.4}";
    final List<String> events = new ArrayList<>();
    final InterstitialInner.InterstitialInnerListener recorder = new InterstitialInner.InterstitialInnerListener() {
        public void onInterstitialLoaded(InterstitialInner ad) { events.add("loaded"); }
        public void onInterstitialLoadFailed(InterstitialInner ad, String reason) { events.add("failed: " + reason); }
        public void onInterstitialClosed(InterstitialInner ad) { events.add("closed"); }
        public void onInterstitialClicked(InterstitialInner ad, String url) { events.add("clicked"); }
        public void onInterstitialShown(InterstitialInner ad) { events.add("shown"); }
        public void onInterstitialFinished(InterstitialInner ad) { events.add("finished"); }
    };
    StubAdServer server;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        server = freshSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    InterstitialInner loaded(boolean rewarded) throws Exception {
        // init must precede construction, because an ad built before it has no guid (see 267).
        BravotraSDK.init(activity);
        InterstitialInner ad = new InterstitialInner(activity, INTERSTITIAL_INVH, rewarded, recorder);
        ad.load();
        String guid = awaitControllerCall("mfLoadInterstitial");
        // The guid in the controller call must be the ad's own, otherwise the answers below would
        // address another ad.
        assertEquals(ad.getGuid(), guid);
        ((ListenerAPI) controllerObject("ListenerAPI")).interstitialLoaded(guid, HTML_RESPONSE);
        shadowOf(activity.getMainLooper()).idle();
        return ad;
    }

    /** Plays the controller's answer to show: the ad's HTML with its response; returns the overlay. */
    ViewGroup shown(InterstitialInner ad, String type) throws Exception {
        ad.show();
        assertTrue(lastControllerCall().contains("mfShowInterstitial(\"" + ad.getGuid() + "\""));
        ((ControllerEngine) controllerObject("ControllerAPI")).setTagHTML(ad.getGuid(), "<html>ad</html>", "{\"ad\":\"x\",\"type\":\"" + type + "\"}", "cb7");
        shadowOf(activity.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is added as the content view's last child, hence the index childCount - 1.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    static void pageLoads(BaseTag tag) {
        // Fires the WebViewClient's page-load callbacks before tag.load(), which the assertion at
        // 233 relies on to see callback cb7 answered with ok.
        shadowOf((WebView) tag.getChildAt(0)).performSuccessfulPageLoadClientCallbacks();
        tag.load();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void loadShowAndCloseThroughTheController() throws Exception {
        InterstitialInner ad = loaded(false);
        assertEquals(List.of("loaded"), events);
        String request = lastControllerCall();
        // A non-rewarded ad sends v_rewarded as the string "0" next to its inventory hash.
        assertTrue(request.contains("\"s\":\"" + INTERSTITIAL_INVH + "\"") && request.contains("\"v_rewarded\":\"0\""));

        ViewGroup overlay = shown(ad, "html");
        InterstitialHtmlTag tag = (InterstitialHtmlTag) overlay.getChildAt(0);
        assertTrue(overlay.getChildAt(1) instanceof ImageView);
        // Under the default portrait configuration the 320x480 ad locks the activity to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        pageLoads(tag);
        assertTrue(lastControllerCall().endsWith("bravotraCBMap[\"cb7\"]({\"result\":\"ok\"})"));

        // Returning true means the back press is consumed, and 236 shows it is forwarded to the
        // page's script.
        assertTrue(ad.onBackPressed(activity));
        assertTrue(shadowOf((WebView) tag.getChildAt(0)).getLastEvaluatedJavascript().contains("onBackPressed()"));
        ad.onPause(activity);
        ad.onResume(activity);
        ad.onAdFinished();

        ((ControllerEngine) controllerObject("ControllerAPI")).closeTagAd(ad.getGuid());
        shadowOf(activity.getMainLooper()).idle();
        // Closing removes the overlay from its parent and hands the orientation back as
        // unspecified.
        assertNull(overlay.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        ad.onDestroy();
        // onDestroy reports the deallocation to the controller and removes the ad from the guid
        // registry.
        assertTrue(lastControllerCall().contains("mfInterstitialDeallocated(\"" + ad.getGuid() + "\")"));
        assertNull(ControllerEngine.getInterstitialByGUID(ad.getGuid()));
    }

    @Test
    public void rewardedVideoCallsItsCallbackServerWhenFinished() throws Exception {
        InterstitialInner ad = loaded(true);
        ad.setRewardedCallbackServer("https://sdk.adsdk.example/rewarded");
        // The last controller call is still the load request, which carries v_rewarded "1" for a
        // rewarded ad.
        assertTrue(lastControllerCall().contains("\"v_rewarded\":\"1\""));
        ViewGroup overlay = shown(ad, "video");
        assertTrue(overlay.getChildAt(0) instanceof InterstitialVideoTag);
        ad.onAdFinished();
        // For a rewarded ad, onAdFinished sends a request to the callback server's rewarded path
        // with the guid as a query parameter; the request is asynchronous, hence the wait.
        waitFor("rewarded callback", () -> !server.requests("/rewarded").isEmpty());
        assertEquals(ad.getGuid(), server.requests("/rewarded").get(0).query.get("guid"));
        // Only loaded and finished are expected; showing through the controller adds no entry
        // here.
        assertEquals(List.of("loaded", "finished"), events);
    }

    @Test
    public void errorPathsReachTheListenerOrTheController() throws Exception {
        InterstitialInner early = new InterstitialInner(activity, INTERSTITIAL_INVH, false, recorder);
        assertNull(early.getGuid());

        BravotraSDK.init(activity);
        InterstitialInner noInvh = new InterstitialInner(activity, "", false, recorder);
        noInvh.show();
        noInvh.load();
        // Both failures come back asynchronously: show before load is refused, then load with an
        // empty inventory hash fails.
        waitFor("load error", () -> events.size() == 2);
        assertEquals(List.of("failed: please call show() only after onInterstitialLoaded", "failed: No inventory hash set"), events);

        InterstitialInner ad = loaded(false);
        ((ControllerEngine) controllerObject("ControllerAPI")).setTagHTML(ad.getGuid(), "<html/>", "{\"ad\":\"x\"}", "cb9");
        assertTrue(lastControllerCall().contains("bravotraCBMap[\"cb9\"]({\"error\":"));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeSwapsTheNearestSupportedSize() throws Exception {
        loaded(false);
        assertTrue(lastControllerCall().contains("\"adspace_width\":\"480\",\"adspace_height\":\"320\""));
    }
}

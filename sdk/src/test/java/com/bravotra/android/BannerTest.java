/*
 * Robolectric tests of the banner flow, using the TestSupport helpers to reset the SDK and to read
 * the calls made into the controller script. The first test drives a banner from createBanner
 * through the controller's setTagHTML, the page load, the callback answer, the listener events and
 * release. The second checks a load before init. The events list records listener callbacks in
 * order and is compared as a whole.
 */
package com.bravotra.android;

import static com.bravotra.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bravotra.android.JSInterface.ListenerAPI;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.tags.BaseTag;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BannerTest {
    /**
     * Fresh for each test, since JUnit builds a new instance for every test method.
     */
    final List<String> events = new ArrayList<>();

    BravotraSDK.MFXBannerListener recorder(final FrameLayout parent) {
        return new BravotraSDK.MFXBannerListener() {
            public void onBannerLoadFailed(BravotraSDK.MFXBanner b, String reason) { events.add("failed: " + reason); }
            // Attaching the view on load lets the test check later that the banner sits in parent.
            public void onBannerLoaded(BravotraSDK.MFXBanner b) { events.add("loaded"); BravotraSDK.addBannerViewTo(b, parent); }
            public void onBannerShown(BravotraSDK.MFXBanner b) { events.add("shown"); }
            public void onBannerClosed(BravotraSDK.MFXBanner b) { events.add("closed"); }
            public void onBannerFinished(BravotraSDK.MFXBanner b) { events.add("finished"); }
            public void onBannerClicked(BravotraSDK.MFXBanner b, String url) { events.add("clicked " + url); }
        };
    }

    @Test
    public void bannerLoadsThroughTheControllerAndShowsItsTag() throws Exception {
        freshSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        BravotraSDK.init(activity);
        BravotraSDK.MFXBanner banner = BravotraSDK.createBanner(activity, 320, 50, BANNER_INVH, recorder(parent));
        BravotraSDK.loadBanner(banner);

        // The value returned once the controller has been asked to load the banner is used as the
        // banner's guid; the asserts that follow check the invh and the width in that serialized
        // call.
        String guid = awaitControllerCall("mfLoadBanner");
        assertTrue(lastControllerCall().contains("\"s\":\"" + BANNER_INVH + "\""));
        assertTrue(lastControllerCall().contains("\"adspace_width\":\"320\""));

        ((ControllerEngine) controllerObject("ControllerAPI")).setTagHTML(guid, "<html><body>ad</body></html>", "{\"ad\":\"x\"}", "cb1");
        // Running the main looper lets the tag built by setTagHTML appear as the banner's first
        // child.
        shadowOf(activity.getMainLooper()).idle();
        BaseTag tag = (BaseTag) ControllerEngine.getBannerByGUID(guid).getChildAt(0);
        WebView tagView = (WebView) tag.getChildAt(0);
        assertEquals("<html><body>ad</body></html>", shadowOf(tagView).getLastLoadDataWithBaseURL().data);
        // Simulates the page finishing, which fires BaseTag's ready handling; its ready flag makes
        // any later finish a no-op.
        shadowOf(tagView).performSuccessfulPageLoadClientCallbacks();
        tag.load();
        shadowOf(activity.getMainLooper()).idle();
        // cb1 is the callback id given to setTagHTML; the last controller call must answer it with
        // an ok result.
        assertTrue(lastControllerCall().endsWith("bravotraCBMap[\"cb1\"]({\"result\":\"ok\"})"));

        ListenerAPI listenerAPI = (ListenerAPI) controllerObject("ListenerAPI");
        // The listener API is driven directly, as the controller script would drive it, so these
        // events reach the banner listener.
        listenerAPI.bannerLoaded(guid);
        listenerAPI.bannerClicked(guid, "https://landing.example/");
        shadowOf(activity.getMainLooper()).idle();
        // Only loaded and clicked appear, in that order; neither call produces a shown event.
        assertEquals(List.of("loaded", "clicked https://landing.example/"), events);
        // addBannerViewTo in the listener placed the banner view in parent.
        assertSame(parent, ControllerEngine.getBannerByGUID(guid).getParent());

        BravotraSDK.releaseBanner(banner);
        // Release removes the guid's banner and detaches its view from parent.
        assertNull(ControllerEngine.getBannerByGUID(guid));
        assertEquals(0, parent.getChildCount());
    }

    @Test
    public void loadBeforeInitReportsIt() throws Exception {
        freshSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BravotraSDK.loadBanner(BravotraSDK.createBanner(activity, 320, 50, BANNER_INVH, recorder(null)));
        // The failure arrives without running the looper, during the loadBanner call.
        assertEquals(List.of("failed: Bravotra SDK not initialized"), events);
    }
}

/*
 * Opens InterstitialActivity for an ad whose tag HTML is already set and checks what it shows and
 * when it closes. The screen must show the HTML tag with a close image above it and take its
 * orientation from the intent extra. It must finish once the controller closes that ad's tag.
 */
package com.bravotra.android;

import static com.bravotra.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bravotra.android.Ads.InterstitialActivity;
import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.tags.InterstitialHtmlTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InterstitialActivityTest {

    @Test
    public void screenShowsTheTagAndClosesOnTheControllersCloseTagAd() throws Exception {
        freshSdk();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BravotraSDK.init(host);
        // No listener and no load call are used, because setTagHTML below supplies the ad's
        // content directly.
        InterstitialInner ad = new InterstitialInner(host, INTERSTITIAL_INVH, false, null);
        String response = "{\"ad\":\"x\",\"type\":\"html\"}";
        // The intent carries no HTML, so the page the screen loads at 130 can only come from what
        // is set here for this guid, and this call must come before the activity is built.
        ad.setTagHTML(ad.getGuid(), "<html>ad</html>", response, "cb1");

        Intent intent = new Intent(host, InterstitialActivity.class)
                .putExtra("adResp", response).putExtra("adType", "html").putExtra("guid", ad.getGuid())
                .putExtra("invh", INTERSTITIAL_INVH).putExtra("adCbId", "cb1").putExtra("adWidth", 320)
                .putExtra("adHeight", 480).putExtra("orientation", Configuration.ORIENTATION_LANDSCAPE);
        // setup() takes the activity through its creation and resume, so its views exist when the
        // lines below inspect them.
        InterstitialActivity screen = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        InterstitialHtmlTag tag = (InterstitialHtmlTag) content.getChildAt(0);
        // The tag's first child is its WebView, and the shadow records the data last passed to
        // loadDataWithBaseURL.
        assertEquals("<html>ad</html>", shadowOf((WebView) tag.getChildAt(0)).getLastLoadDataWithBaseURL().data);
        assertTrue(content.getChildAt(1) instanceof ImageView);
        // The Configuration.ORIENTATION_LANDSCAPE extra must become a SCREEN_ORIENTATION_LANDSCAPE
        // request on the screen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        ad.onAdFinished();

        // closeTagAd is called on the singleton rather than through the WebView, and idling the
        // looper runs the work it posted before isFinishing is checked.
        ControllerEngine.getInstance().closeTagAd(ad.getGuid());
        shadowOf(screen.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}

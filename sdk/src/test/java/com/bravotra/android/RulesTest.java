/*
 * Covers rule helpers that need no network. MFXUtils.getCPM tries several places in the response
 * in a fixed order. MFXUtils.TranslateVolleyError maps each Volley error type to a message.
 * MFXStorage reads stored strings as ints and turns a map into a query string. SizeUtils picks the
 * nearest supported ad size for a screen.
 */
package com.bravotra.android;

import static org.junit.Assert.*;

import android.graphics.Point;


import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.utils.SizeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RulesTest {

    @Test
    public void cpmSourcesAreTriedInOrder() throws Exception {
        // A top-level "CPM" string is used before ad.request.cpmPrice, giving 1.5 rather than 2.
        assertEquals(1.5, MFXUtils.getCPM(new JSONObject("{\"CPM\":\"1.5\",\"ad\":{\"request\":{\"cpmPrice\":2}}}")), 0);
        // The negative cpm is skipped and cpmPrice 0 is accepted, so the header value 3 is never
        // reached.
        assertEquals(0, MFXUtils.getCPM(new JSONObject("{\"cpm\":-1,\"ad\":{\"request\":{\"cpmPrice\":0},\"headers\":{\"X-Pricing-CPM\":3}}}")), 0);
        // ad.headers comes before the top-level headers, and the header name matches in any letter
        // case, giving 3 rather than 4.
        assertEquals(3, MFXUtils.getCPM(new JSONObject("{\"ad\":{\"headers\":{\"x-pricing-cpm\":3}},\"headers\":{\"X-Pricing-CPM\":4}}")), 0);
        // An ad object without a price falls through to the top-level headers, giving 4.
        assertEquals(4, MFXUtils.getCPM(new JSONObject("{\"ad\":{},\"headers\":{\"X-PRICING-CPM\":4}}")), 0);
        // Without an "ad" object the result is null even though headers hold a price.
        assertNull(MFXUtils.getCPM(new JSONObject("{\"headers\":{\"X-pricing-cpm\":5}}")));
        assertNull(MFXUtils.getCPM(null));
    }

    @Test
    public void volleyErrorsAreTranslated() {
        // null becomes "Unknown volley error(1)".
        assertEquals("Unknown volley error(1)", MFXUtils.TranslateVolleyError(null));
        assertEquals("There seems to be a problem with your internet connection", MFXUtils.TranslateVolleyError(new NoConnectionError()));
        assertEquals("Request timed out", MFXUtils.TranslateVolleyError(new TimeoutError()));
        assertEquals("Error parsing response", MFXUtils.TranslateVolleyError(new ParseError()));
        assertEquals("Bad response format", MFXUtils.TranslateVolleyError(new ServerError(new NetworkResponse(0, null, false, 0, null))));
        // A plain VolleyError is translated to its own message.
        assertEquals("refused", MFXUtils.TranslateVolleyError(new VolleyError("refused")));
    }

    @Test
    public void storedStringsReadAsIntsAndParamsAsAQuery() {
        MFXStorage storage = MFXStorage.sharedInstance(RuntimeEnvironment.getApplication());
        storage.setBannerParams(320, 50, "h");
        // setBannerParams stores the width under ADSPACE_WIDTH, readable as an int.
        assertEquals(320, storage.getPrefInt("ADSPACE_WIDTH", 0));
        storage.setPrefString("count", "many");
        // A value that is not a number yields the given default, 7; once an int is stored, that
        // int is returned.
        assertEquals(7, storage.getPrefInt("count", 7));
        storage.setPrefInt("count", 3);
        assertEquals(3, storage.getPrefInt("count", 7));

        Map<String, String> params = new HashMap<>();
        params.put("a", "x y&z");
        params.put("b", null);
        // The null value is dropped, the space becomes "+" and "&" becomes "%26".
        assertEquals("a=x+y%26z", MFXStorage.toQuery(new HashMap<>(params)));
        assertEquals("", MFXStorage.toQuery(new HashMap<String, String>()));
    }

    @Test
    public void nearestSupportedSizeFitsTheScreen() {
        // For portrait sizes a 360x640 screen gives 320x480, 1280x800 gives 768x1024 and 240x320
        // still gives 320x480; with false, 360x640 gives 300x250.
        assertEquals(new Point(320, 480), SizeUtils.getNearestSupported(new Point(360, 640), true));
        assertEquals(new Point(768, 1024), SizeUtils.getNearestSupported(new Point(1280, 800), true));
        assertEquals(new Point(320, 480), SizeUtils.getNearestSupported(new Point(240, 320), true));
        assertEquals(new Point(300, 250), SizeUtils.getNearestSupported(new Point(360, 640), false));
    }
}

/*
 * Calls the controller engine's JavaScript interfaces from Java as the script would and reads the
 * answers the engine evaluates in its WebView. Answers go to bravotraCBMap["id"], with a null
 * first argument on success and an error string first on failure. The NetworkingAPI named
 * "Android" performs HTTP requests, and the LocalStorageAPI named "mfLocalStorage" stores items.
 * evaluateFromURL downloads a script and either evaluates it or hands the error to its callback.
 */
package com.bravotra.android;

import static com.bravotra.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;


import com.bravotra.android.JSInterface.LocalStorageAPI;
import com.bravotra.android.JSInterface.NetworkingAPI;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.JavascriptEngine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class JavascriptEngineTest {
    static final String AD_URL = "https://sdk.adsdk.example/api/ad";

    static String last(WebView webView) {
        // String.valueOf turns a missing evaluation into "null", so the startsWith checks in
        // waitFor never throw.
        return String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void controllerScriptReachesHttpAndStorageThroughItsInterfaces() throws Exception {
        freshSdk();
        Context ctx = RuntimeEnvironment.getApplication();
        // freshSdk cleared the storage singleton, so it is created again here before the engine is
        // built.
        MFXStorage.sharedInstance(ctx);
        JavascriptEngine engine = new JavascriptEngine(ctx, "<html><body></body></html>", null);
        final WebView webView = (WebView) field(engine, "webView");
        NetworkingAPI android = (NetworkingAPI) shadowOf(webView).getJavascriptInterface("Android");
        String params = "{\"s\":\"" + BANNER_INVH + "\",\"adspace_width\":\"320\"}";

        // request answers with the body as a string, and the headers are fetched separately
        // through Android.getResponse with a key embedded in the answer.
        android.request(AD_URL, params, "GET", "cbA");
        waitFor("request answer", () -> last(webView).startsWith("bravotraCBMap[\"cbA\"](null,\""));
        String answer = last(webView);
        assertTrue(answer.contains(BANNER_INVH));
        // Captures that key so the test can read the stored headers as the script would.
        Matcher headersKey = Pattern.compile("Android.getResponse\\(\"([^\"]+)\"\\)").matcher(answer);
        assertTrue(headersKey.find());
        assertEquals("0.85", new JSONObject(android.getResponse(headersKey.group(1))).getString("X-pricing-cpm"));

        // requestJSON answers with one JSON object where the headers appear under "headers", and
        // its key is matched from the ".headers" access in the evaluated code.
        android.requestJSON(AD_URL, params, "POST", "cbB");
        waitFor("requestJSON answer", () -> last(webView).startsWith("bravotraCBMap[\"cbB\"](null,"));
        Matcher key = Pattern.compile("getResponse\\(\"([^\"]+)\"\\)\\)\\.headers").matcher(last(webView));
        assertTrue(key.find());
        JSONObject json = new JSONObject(android.getResponse(key.group(1)));
        assertEquals("html", json.getString("type"));
        assertEquals("0.85", json.getJSONObject("headers").getString("X-pricing-cpm"));

        // "s=1" is not JSON, so the error is evaluated at once, without a wait, and no request is
        // made.
        android.requestJSON(AD_URL, "s=1", "GET", "cbC");
        assertTrue(last(webView).startsWith("bravotraCBMap[\"cbC\"](\"Error: Unable to build URL"));
        android.request(AD_URL, "{}", "GET", "cbD");
        // Params "{}" produce a request whose failure comes back asynchronously as an error string
        // in the first argument.
        waitFor("error answer", () -> last(webView).startsWith("bravotraCBMap[\"cbD\"](\""));

        LocalStorageAPI storage = (LocalStorageAPI) shadowOf(webView).getJavascriptInterface("mfLocalStorage");
        storage.setItem("seen", "3");
        // A separate LocalStorageAPI instance reads the same value, so items are not kept per
        // instance.
        assertEquals("3", new LocalStorageAPI().getItem("seen"));
        storage.removeItem("seen");
        assertNull(storage.getItem("seen"));

        engine.evaluateFromURL("https://sdk.adsdk.example/api/publications?ts=1&app_identifier=com.bravotra.android");
        // The evaluated script must start with a guard on bravotraCBMap, include the interstitial
        // inventory hash and end with "]".
        waitFor("evaluated script", () -> last(webView).startsWith("if(typeof(bravotraCBMap)")
                && last(webView).contains(INTERSTITIAL_INVH) && last(webView).endsWith("]"));
        // A one-element array lets the lambda record the error.
        final Exception[] failure = new Exception[1];
        engine.evaluateFromURL("https://sdk.adsdk.example/api/missing", (error, result) -> failure[0] = error);
        waitFor("script download error", () -> failure[0] != null);
    }
}

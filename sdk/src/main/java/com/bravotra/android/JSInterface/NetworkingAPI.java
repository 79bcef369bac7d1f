/*
 * Gives the controller script its networking calls by passing each one unchanged to the
 * JavascriptEngine it was built with. require and getResponse return their strings directly, while
 * request, requestJSON and MFTimeout take a cb_id naming the script callback involved.
 */
package com.bravotra.android.JSInterface;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.bravotra.android.core.javascriptengine.JavascriptEngine;

/**
 * The controller script's "Android" object: its HTTP stack, answered through the engine's
 * callback map.
 */
public class NetworkingAPI {
    private final JavascriptEngine mEngine;

    /**
     * The context is not kept; only the engine is.
     */
    public NetworkingAPI(Context context, JavascriptEngine engine) {
        mEngine = engine;
    }

    @JavascriptInterface
    public String require(String sourceURL) {
        return mEngine.require(sourceURL);
    }

    @JavascriptInterface
    public void request(String url, String params, String method, String cb_id) {
        mEngine.request(url, params, method, cb_id);
    }

    @JavascriptInterface
    public void requestJSON(String url, String params, String method, String cb_id) {
        mEngine.requestJSON(url, params, method, cb_id);
    }

    /**
     * The delay is in milliseconds and is passed on as given.
     */
    @JavascriptInterface
    public void MFTimeout(String cb_id, int timeoutInMillisecs) {
        mEngine.MFTimeout(cb_id, timeoutInMillisecs);
    }

    @JavascriptInterface
    public String getResponse(String key) {
        return mEngine.getResponse(key);
    }
}

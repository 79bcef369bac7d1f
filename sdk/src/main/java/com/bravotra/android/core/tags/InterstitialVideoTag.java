/*
 * Builds on BaseTag for interstitial video. It pauses and resumes both the player page and the
 * WebView. On completion it tells the interstitial's internal listener, and, for a rewarded ad
 * with a callback server, sends one GET carrying the guid and invh. Clicks reach the same listener
 * before BaseTag's handling.
 */
package com.bravotra.android.core.tags;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bravotra.android.Ads.InterstitialCommunication;
import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.Networking;

import java.util.HashMap;

/**
 * An interstitial's video ad, played by the player page. When the video is done the internal
 * listener hears it, and a rewarded ad calls its callback server with its guid and invh.
 */
public class InterstitialVideoTag extends BaseTag {
    private final boolean mIsRewarded;
    private final String mCallbackServer;

    public InterstitialVideoTag(Activity activity, String adapterName, String html, int width, int height, String adResponse, String guid, String invh, boolean isRewarded, String callbackServer, OnTagReadyCallback readyCallback) {
        super(activity, adapterName, html, guid, invh, adResponse, width, height, readyCallback);
        mIsRewarded = isRewarded;
        mCallbackServer = callbackServer;
    }

    public void onPauseVideo() {
        // The page is asked to pause before the WebView pauses, so the script runs first;
        // onResumeVideo reverses the order and resumes the WebView before the page.
        mWebView.evaluateJavascript("if (typeof pauseVideo === 'function') pauseVideo();", null);
        onPause();
    }

    public void onResumeVideo() {
        onResume();
        mWebView.evaluateJavascript("if (typeof resumeVideo === 'function') resumeVideo();", null);
    }

    public void onInterstitialFinished() {
        InterstitialInner.InternalListener listener = InterstitialCommunication.getInstance().getInternalListener();
        if (listener != null) listener.onFinished();
        // The listener has already heard the finish; non-rewarded ads, or a null or empty callback
        // server, stop here.
        if (!mIsRewarded || mCallbackServer == null || mCallbackServer.length() == 0) {
            return;
        }
        HashMap<String, String> query = new HashMap<String, String>();
        query.put("guid", mGuid);
        query.put("invh", mInvh);
        // Uses & when the server URL already has a query: a server URL ending in ?k=1 becomes
        // ?k=1&guid=…&invh=…, and one without a query gets ?guid=…&invh=….
        String url = mCallbackServer + (mCallbackServer.contains("?") ? "&" : "?") + MFXStorage.toQuery(query);
        // Both outcomes are only logged; a failed callback is not retried here.
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                DLog.d("BravotraSDK", "dbg: ### rewarded callback server answered ###");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DLog.e("BravotraSDK", "dbg: ### rewarded callback server error: " + error);
            }
        });
        Networking.sharedInstance(getContext()).StartVolleyRequest(getContext(), request);
    }

    @Override
    protected boolean onTagClicked(String url) {
        InterstitialInner.InternalListener listener = InterstitialCommunication.getInstance().getInternalListener();
        if (listener != null) listener.onClicked(url);
        return super.onTagClicked(url);
    }
}

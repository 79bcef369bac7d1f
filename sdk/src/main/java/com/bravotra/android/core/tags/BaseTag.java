/*
 * Wraps a WebView that shows an ad's HTML and links it to the controller. The constructor
 * configures the WebView, exposes the ad response object and installs a client. load then loads
 * the HTML under mBaseUrl, and the first page finish calls the ready callback once. Links the page
 * follows go through onTagClicked, which subclasses extend. callTagFunc runs page functions and
 * returns their results to the controller by callback id, and closeTagAd and destroy end the page
 * and the view.
 */
package com.bravotra.android.core.tags;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.bravotra.android.core.Constants;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.javascriptengine.ControllerEngine;

/**
 * An ad's view: a WebView showing the HTML the controller handed over. The page reads its ad
 * response from BravotraTag.getAdResponse(); the tag is ready once the page has loaded.
 */
public class BaseTag extends RelativeLayout {

    public interface OnTagReadyCallback {
        void onTagReady(BaseTag tag);
    }

    protected final WebView mWebView;
    protected final String mAdapterName;
    protected final String mHtml;
    protected final String mGuid;
    protected final String mInvh;
    protected final String mAdResponse;
    protected final int mWidth;
    protected final int mHeight;
    /**
     * Read only by load, so a subclass constructor can still append to it, as a query for example.
     */
    protected String mBaseUrl = Constants.SERVER_URL;
    private final OnTagReadyCallback mReadyCallback;
    /**
     * Guards the ready callback, so any later page finish, such as closeTagAd's about:blank, does
     * not fire it again.
     */
    private boolean mReady = false;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public BaseTag(Context ctx, String adapterName, String html, String guid, String invh, String adResponse, int width, int height, OnTagReadyCallback readyCallback) {
        super(ctx);
        mAdapterName = adapterName;
        mHtml = html;
        mGuid = guid;
        mInvh = invh;
        mAdResponse = adResponse;
        mWidth = width;
        mHeight = height;
        mReadyCallback = readyCallback;

        mWebView = new WebView(ctx);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Methods of this object run on a WebView background thread; this one only returns the
        // final ad response string given to the constructor.
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String getAdResponse() {
                return mAdResponse;
            }
        }, "BravotraTag");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (mReady) return;
                mReady = true;
                DLog.d("BravotraSDK", "dbg: ### Tag READY (" + mGuid + ") ###");
                if (mReadyCallback != null) mReadyCallback.onTagReady(BaseTag.this);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the URL itself; returning false
                // lets it navigate inside the tag.
                return onTagClicked(url);
            }
        });
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void load() {
        // The base URL gives the inline HTML an origin, and relative URLs in the page resolve
        // against mBaseUrl.
        mWebView.loadDataWithBaseURL(mBaseUrl, mHtml, "text/html", "UTF-8", null);
    }

    /**
     * A link followed in the ad opens in the browser when the publication asks for it, else in
     * the tag.
     * @return true when the tag does not load the url itself
     */
    protected boolean onTagClicked(String url) {
        // openInExternal is read on each click for this tag's invh.
        if (!MFXConfiguration.sharedInstance(getContext()).openInExternal(mInvh)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The context may not be an activity, so the browser is started in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DLog.e("BravotraSDK", "dbg: ### no browser for " + url);
        }
        return true;
    }

    /**
     * Calls the tag page's function and answers the controller's callback with its result.
     */
    public void callTagFunc(String name, String params, final String cb_id) {
        // Builds the script name(params), so params must already be valid JavaScript arguments; a
        // null params calls the function with no arguments. The script's result arrives as a
        // JSON-encoded string and is passed on unchanged under cb_id.
        mWebView.evaluateJavascript(name + "(" + (params == null ? "" : params) + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                ControllerEngine.getInstance().callControllerCallback(cb_id, null, value);
            }
        });
    }

    public void notifyBackPressToJS() {
        // The typeof check keeps pages without an onBackPressed function from throwing.
        mWebView.evaluateJavascript("if (typeof onBackPressed === 'function') onBackPressed();", null);
    }

    /**
     * Stops the ad's page, its scripts and media.
     */
    public void closeTagAd() {
        mWebView.stopLoading();
        // Loading a blank page after stopping ends the ad page's scripts and media, while the
        // WebView itself is kept.
        mWebView.loadUrl("about:blank");
    }

    public void onPause() {
        mWebView.onPause();
    }

    public void onResume() {
        mWebView.onResume();
    }

    public void destroy() {
        // The WebView is detached, then destroyed; the tag cannot show anything afterwards.
        removeView(mWebView);
        mWebView.destroy();
    }
}

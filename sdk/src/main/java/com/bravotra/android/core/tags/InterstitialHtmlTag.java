package com.bravotra.android.core.tags;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.bravotra.android.Ads.InterstitialCommunication;
import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.core.MFXStorage;

import java.util.HashMap;

/**
 * An interstitial's HTML ad: full screen, or its width x height dp centred. Extra params go to
 * the page as its URL query; its clicks reach the interstitial's internal listener.
 */
public class InterstitialHtmlTag extends BaseTag {

    public InterstitialHtmlTag(Activity activity, String adapterName, String html, String guid, String invh, String adResponse, int width, int height, boolean fullScreen, HashMap<String, String> params, OnTagReadyCallback readyCallback) {
        super(activity, adapterName, html, guid, invh, adResponse, width, height, readyCallback);
        if (params != null) {
            mBaseUrl += "?" + MFXStorage.toQuery(params);
        }
        if (!fullScreen) {
            float density = getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Math.round(width * density), Math.round(height * density));
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            mWebView.setLayoutParams(lp);
        }
    }

    @Override
    protected boolean onTagClicked(String url) {
        InterstitialInner.InternalListener listener = InterstitialCommunication.getInstance().getInternalListener();
        if (listener != null) listener.onClicked(url);
        return super.onTagClicked(url);
    }
}

// Stand-in for AdPie's process-wide SDK: initialized once with a usable app id.
package com.gomfactory.adpie.sdk;

import android.content.Context;
import android.text.TextUtils;

public class AdPieSDK {
    private static final AdPieSDK instance = new AdPieSDK();

    private String appId;

    public static AdPieSDK getInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return !TextUtils.isEmpty(appId);
    }

    public void initialize(Context context, String appId) {
        this.appId = appId;
    }
}

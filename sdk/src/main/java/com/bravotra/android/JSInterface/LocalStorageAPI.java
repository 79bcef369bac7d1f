package com.bravotra.android.JSInterface;

import android.webkit.JavascriptInterface;

import com.bravotra.android.core.MFXStorage;

/**
 * The controller script's "mfLocalStorage": items kept in the SDK's storage across runs. The
 * controller is only created after the SDK has opened MFXStorage, so no context is needed here.
 */
public class LocalStorageAPI {
    private static final String PREFIX = "mfLocalStorage.";

    @JavascriptInterface
    public String getItem(String key) {
        return MFXStorage.sharedInstance(null).getPrefString(PREFIX + key, null);
    }

    @JavascriptInterface
    public void setItem(String key, String value) {
        MFXStorage.sharedInstance(null).setPrefString(PREFIX + key, value);
    }

    @JavascriptInterface
    public void removeItem(String key) {
        MFXStorage.sharedInstance(null).deletePrefString(PREFIX + key);
    }
}

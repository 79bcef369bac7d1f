/*
 * Sends SDK error reports as form POSTs through Networking. register keeps an application context
 * for the report method that takes no context; until it is set, such reports are dropped. A report
 * is sent only when BravotraSettings' crash-event preference is on. It carries the type, message,
 * SDK version, package name, OS release, and device maker and model.
 */
package com.bravotra.android.core.logging;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;

import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.Constants;
import com.bravotra.android.core.Networking;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's crash reports, posted to Constants.SERVER_URL + LOGS_AND_ERRORS_PATH when the app has
 * crash reporting on in BravotraSettings.
 */
public class BravoTraReport {
    private static Context sContext = null;

    /**
     * Keeps the context the reports that come without one are sent with.
     */
    public static void register(Context ctx) {
        if (ctx != null) {
            sContext = ctx.getApplicationContext();
        }
    }

    /**
     * If WebView's default user agent cannot be read and the call throws anything, the http.agent
     * system property is used, or "" when that is unset.
     */
    public static String getUserAgent(Context ctx) {
        try {
            return WebSettings.getDefaultUserAgent(ctx);
        } catch (Throwable t) {
            return System.getProperty("http.agent", "");
        }
    }

    /**
     * The full stack trace is sent as the message, with type "crash".
     */
    public static void reportCrash(Context ctx, Throwable t) {
        report(ctx, "crash", Log.getStackTraceString(t));
    }

    /**
     * A report of the given type, sent with the registered context.
     */
    public static void report(String type, String message) {
        report(sContext, type, message);
    }

    private static void report(Context ctx, String type, String message) {
        // A null context, as before register has run, drops the report without any error.
        if (ctx == null) {
            return;
        }
        final Context appCtx = ctx.getApplicationContext();
        if (!BravotraSettings.getInstance(appCtx).getAnalyticsPrefReportCrashEvents(appCtx)) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        // A null message is sent as "", so no null value reaches Volley's form encoding.
        params.put("message", message == null ? "" : message);
        params.put("sdk_version", Constants.BRAVOTRA_SDK_VERSION);
        params.put("app", appCtx.getPackageName());
        params.put("os", "android " + Build.VERSION.RELEASE);
        params.put("device", Build.MANUFACTURER + " " + Build.MODEL);

        Networking.sharedInstance(appCtx).StartPostRequest(appCtx, Constants.SERVER_URL + Constants.LOGS_AND_ERRORS_PATH, params);
    }
}

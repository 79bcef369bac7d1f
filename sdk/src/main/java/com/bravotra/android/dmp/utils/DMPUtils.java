package com.bravotra.android.dmp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.Constants;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.Networking;
import com.bravotra.android.core.utils.BravoTraRunnable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the DMP record to the config's dmp_url, once or repeated on a timer while the config
 * asks for DMP.
 */
public class DMPUtils {
    private static final long DMP_POST_PERIOD = 60 * 60 * 1000;
    private static Handler sHandler = null;
    private static Runnable sRepeatedPost = null;

    /**
     * Sends nothing without a dmp_url or when the app turned DMP reporting off; the advertising
     * id goes only when private info may be sent and the user does not limit tracking.
     */
    public static void postDMPFromDMP(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        String url = MFXConfiguration.sharedInstance(appCtx).getUrlDMP(appCtx);
        BravotraSettings settings = BravotraSettings.getInstance(appCtx);
        if (url.length() == 0 || !settings.getAnalyticsPrefReportDMPEvents(appCtx)) {
            return;
        }
        JSONObject record = new JSONObject();
        try {
            record.put("version", Constants.DMP_JSON_VERSION);
            record.put("app", appCtx.getPackageName());
            record.put("sdk_version", Constants.BRAVOTRA_SDK_VERSION);
            record.put("ts", System.currentTimeMillis());
            if (MFXStorage.sharedInstance(appCtx).canWeSendPrivateInfo(appCtx) && !settings.get_doNotTrack()) {
                record.put(MFXStorage.O_ANDADVID, settings.get_oAndadvid());
            }
        } catch (JSONException e) {
            return;
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, record, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DLog.e("BravotraSDK", "dbg: ### DMP post failed: " + error);
            }
        });
        Networking.sharedInstance(appCtx).StartVolleyRequest(appCtx, request);
    }

    /**
     * Repeats the post every period; the first one waits a period when the record was just sent.
     */
    public static void startBravoTraServiceFromDMP(Context ctx, boolean justPosted) {
        stopBravoTraServiceFromDMP(ctx);
        final Context appCtx = ctx.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        sHandler = handler;
        sRepeatedPost = new BravoTraRunnable(appCtx) {
            @Override
            public void bravoTraRun() {
                postDMPFromDMP(appCtx);
                handler.postDelayed(this, DMP_POST_PERIOD);
            }
        };
        handler.postDelayed(sRepeatedPost, justPosted ? DMP_POST_PERIOD : 0);
    }

    public static void stopBravoTraServiceFromDMP(Context ctx) {
        if (sHandler != null) {
            sHandler.removeCallbacks(sRepeatedPost);
            sHandler = null;
            sRepeatedPost = null;
        }
    }
}

/*
 * Keeps one process-wide event queue for the current ad session and pushes it to the reporting
 * server. initAnalyticsSession must run first: it stores the application context, a fresh random
 * session id, the invh and the ad type, empties the queue and computes the reporting flag.
 * addEventLog appends a record, and updateFlags may change the flag from an ad response; both then
 * call sendIfReporting, which posts the whole queue with the session fields and empties it. Every
 * public instance method is synchronized on the singleton, so the flag, the queue and the session
 * fields change together.
 */
package com.bravotra.android.core.logging;

import android.content.Context;

import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.Constants;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.Networking;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event log of the current ad session. Events are queued and sent to the config's
 * reporting_server_url while reporting is on for the session: when the publication's features
 * ask for it, or the app's report event groups hold the ad type, until the ad response's
 * "reporting" flag says otherwise.
 */
public class ReportsQueueManager {
    /**
     * Caps the unsent records: while reporting is off, the queue keeps only the newest 100 and
     * drops the oldest first.
     */
    private static final int MAX_QUEUED_EVENTS = 100;
    private static ReportsQueueManager instance = null;

    private Context mContext = null;
    private String mSessionId = null;
    private String mInvh = null;
    private String mAdType = null;
    private boolean mReporting = false;
    private JSONArray mEvents = new JSONArray();

    /**
     * Creates the singleton lazily; being static synchronized, it locks on the class, so two
     * threads never build two instances.
     */
    public static synchronized ReportsQueueManager getInstance() {
        if (instance == null) {
            instance = new ReportsQueueManager();
        }
        return instance;
    }

    /**
     * @return the line of the code that called this
     */
    public static int getLineNumber() {
        // Index 0 is this method itself and index 1 is its caller; -1 is returned when the runtime
        // gives no frame for the caller.
        StackTraceElement[] trace = new Throwable().getStackTrace();
        return trace.length > 1 ? trace[1].getLineNumber() : -1;
    }

    public synchronized void initAnalyticsSession(Context ctx, String invh, String adType) {
        // The singleton keeps the application context, not the caller's, so it holds no activity
        // alive.
        mContext = ctx.getApplicationContext();
        mSessionId = UUID.randomUUID().toString();
        mInvh = invh;
        mAdType = adType;
        // Any unsent events of the previous session are dropped here.
        mEvents = new JSONArray();

        JSONObject publication = invh == null ? null : MFXConfiguration.sharedInstance(mContext).getPublicationForInvh(invh);
        JSONObject features = publication == null ? null : MFXUtils.getDictFromDict(publication, "features");
        // With a null invh there is no publication, so only the report event groups test can turn
        // reporting on.
        mReporting = (features != null && MFXUtils.getBoolFromDict(features, "reporting"))
                || BravotraSettings.getInstance(mContext).getAnalyticsPrefReportEventGroups(mContext).contains(adType);
    }

    public synchronized void addEventLog(String event, String adType, int line) {
        try {
            JSONObject rec = new JSONObject();
            rec.put("event", event);
            rec.put("adType", adType);
            rec.put("line", line);
            rec.put("ts", System.currentTimeMillis());
            // At 100 records the oldest is removed before appending, so the 101st event evicts the
            // first.
            if (mEvents.length() >= MAX_QUEUED_EVENTS) {
                mEvents.remove(0);
            }
            mEvents.put(rec);
        } catch (JSONException e) {
            // A record that cannot be built is dropped, and nothing is sent.
            return;
        }
        sendIfReporting();
    }

    /**
     * Takes the session's reporting flag from the ad response, when it has one.
     */
    public synchronized void updateFlags(String adResponse) {
        try {
            JSONObject response = new JSONObject(adResponse);
            String name = MFXUtils.validateName(response, "reporting");
            // Only a response that has the key changes the flag; malformed JSON, or a value
            // getBoolean cannot read, leaves the flag as it was and skips the send.
            if (response.has(name)) {
                mReporting = response.getBoolean(name);
            }
        } catch (Exception e) {
            return;
        }
        sendIfReporting();
    }

    private void sendIfReporting() {
        // Nothing is sent before initAnalyticsSession has set a context, or while the queue is
        // empty; while reporting is off, events stay queued, so a later true flag sends them all
        // at once.
        if (!mReporting || mContext == null || mEvents.length() == 0) {
            return;
        }
        String url = MFXConfiguration.sharedInstance(mContext).getUrlReportingServer(mContext);
        // An empty reporting URL leaves the queue untouched for a later attempt.
        if (url.length() == 0) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("session", mSessionId);
        params.put("invh", mInvh == null ? "" : mInvh);
        params.put("adType", mAdType == null ? "" : mAdType);
        params.put("app", mContext.getPackageName());
        params.put("sdk_version", Constants.BRAVOTRA_SDK_VERSION);
        params.put("events", mEvents.toString());
        // The queue is cleared as soon as its contents are in the params; this object keeps no
        // copy for a retry.
        mEvents = new JSONArray();

        Networking.sharedInstance(mContext).StartPostRequest(mContext, url, params);
    }
}

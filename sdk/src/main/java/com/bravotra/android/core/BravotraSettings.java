/*
 * Keeps one process-wide settings object that caches the device advertising ID and a do-not-track
 * flag in static fields and mirrors both to the app's default SharedPreferences. Construction
 * loads the stored pair and starts a background lookup. getAdvertisingId answers from the cache
 * unless forced, in which case it reruns the lookup and reports through a Listener. The lookup
 * resolves the ad-ID client by reflection, and an empty ID is stored as do-not-track. Reporting
 * preferences are stored beside these: event groups as a JSON array string, a crash flag and a
 * three-state DMP setting.
 */
package com.bravotra.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class BravotraSettings {
    /**
     * Created on the first getInstance call; the Context of later calls is ignored.
     */
    private static BravotraSettings instance = null;
    /**
     * Taken from the package name of the Context given at first construction.
     */
    private static String bundleId = "";

    public static BravotraSettings getInstance(Context c){
        if (instance == null) {
            instance = new BravotraSettings(c);
        }
        return instance;
    }

    private BravotraSettings(Context c){
        bundleId = c.getPackageName();
        // Stored values are loaded before the async lookup starts, so the getters have a value
        // before the lookup finishes.
        setAdId(c);
    }

    private static String AndroidIdInSP = "AndroidDeviceId";
    private static String DoNotTrackInSP = "DoNotTrackInSP";
    private static String LAST_UPDATED = "LastUpdated";

    private static String KEY_PREF_REPORT_EVENT_GROUPS = "prefReportEventGroups1";
    private static String KEY_PREF_REPORT_CRASH_EVENTS = "prefReportCrashEvents";
    /**
     * Three stored states: DEF means never set, which is kept apart from an explicit NO.
     */
    private static final int VAL_PREF_REPORT_DMP_EVENTS_DEF = 0;
    private static final int VAL_PREF_REPORT_DMP_EVENTS_NO = 1;
    private static final int VAL_PREF_REPORT_DMP_EVENTS_YES = 2;
    private static String KEY_PREF_REPORT_DMP_EVENTS = "prefReportDMPEvents1";

    private static String O_ANDADVID = null;
    private static Boolean DO_NOT_TRACK = true;

    private void setAdId(Context context) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        String androidId = shared.getString(AndroidIdInSP, "");
        boolean doNotTrack = shared.getBoolean(DoNotTrackInSP, true);
        O_ANDADVID = androidId;
        DO_NOT_TRACK = doNotTrack;
        // With a null listener the lookup result only updates the static cache and preferences.
        new GetDeviceAdId(context, null).execute();
    }

    /**
     * Without forceUpdate the listener is called synchronously on the caller's thread; with it,
     * the listener is called later from onPostExecute on the main thread.
     */
    public void getAdvertisingId(Context context, boolean forceUpdate, Listener listener){
        if (!forceUpdate) {
            if (O_ANDADVID != null) {
                if (listener != null) {
                    listener.onFinish(O_ANDADVID, DO_NOT_TRACK);
                }
                return;
            } else {
                // Same defaults as setAdId: an empty ID and do-not-track true when nothing was
                // stored.
                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                String androidId = shared.getString(AndroidIdInSP, "");
                boolean doNotTrack = shared.getBoolean(DoNotTrackInSP, true);
                O_ANDADVID = androidId;
                DO_NOT_TRACK = doNotTrack;
                if (listener != null) {
                    listener.onFinish(O_ANDADVID, DO_NOT_TRACK);
                }
                return;
            }
        } else {
            new GetDeviceAdId(context, listener).execute();
        }
    }

    /**
     * Inner class, so onPostExecute can write the shared static fields through
     * updateIDInPreferences.
     */
    private class GetDeviceAdId extends AsyncTask<Void, Void, String> {
        Context context;
        Listener listener;

        GetDeviceAdId(Context con, Listener lis){
            context = con;
            listener = lis;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Looked up by name, so when the class is absent ClassNotFoundException is caught
                // below and "" is returned.
                Class AdvertisingIdClient_clazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                Method getAdvertisingIdInfo = AdvertisingIdClient_clazz.getMethod("getAdvertisingIdInfo", Context.class);
                // The receiver is null because the method is static; the call blocks, hence
                // doInBackground.
                Object idInfo = getAdvertisingIdInfo.invoke(null, context);
                // the info string is parsed as "{id}limitAdTracking"
                String advertisingIdClientInfoStr = idInfo.toString();
                // Example: "{abc}false" becomes "abc}false", which splits into ["abc","false"],
                // giving gaid "abc" and dnt false; with no "}" the [1] index throws and is caught
                // below.
                String gaid = advertisingIdClientInfoStr.substring(1).split("\\}")[0];
                boolean dnt = advertisingIdClientInfoStr.substring(1).split("\\}")[1].equals("true");
                // When the parsed flag is true the ID is dropped, so "" is returned and stored.
                if (dnt) {
                    gaid = "";
                    DLog.r("BravotraSDK", "dbg: ### Querying info.. ###");
                } else if (gaid != null && gaid.length() > 0) {
                    DLog.r("BravotraSDK", "dbg: ### Querying info... ###");
                } else {
                    DLog.r("BravotraSDK", "dbg: ### Querying info.... ###");
                }
                return gaid;
            } catch (Throwable t) {
                DLog.r("BravotraSDK", "dbg: ### Read info ###");
                if(t != null && t.getMessage() != null)
                    DLog.d("BravotraSDK", "google play throwable "+t.getMessage());
                else
                    DLog.d("BravotraSDK", "google play throwable");

            }
            return "";
        }

        @Override
        protected void onPostExecute(String advertId) {
            // Do-not-track is derived from an empty ID, not from the parsed flag, so an empty
            // result from any cause is stored as do-not-track true.
            boolean dnt = advertId == null || advertId.isEmpty();
            if (dnt) {
                DLog.r("BravotraSDK", "dbg: ### Got info.. ###");
            } else {
                DLog.r("BravotraSDK", "dbg: ### Got info... ###");
            }
            // Cache and preferences are updated before the listener runs, so the getters already
            // return the new values inside onFinish.
            updateIDInPreferences(context, advertId, dnt);
            if (listener != null) {
                listener.onFinish(advertId, dnt);
            }
        }
    }

    public interface Listener {
        void onFinish(String adId, boolean doNotTrack);
    }

    /**
     * Cache first, then preferences; apply() persists asynchronously, along with a timestamp in
     * milliseconds.
     */
    private void updateIDInPreferences(Context context, String idValue, boolean dntValue){
        O_ANDADVID = idValue;
        DO_NOT_TRACK = dntValue;
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(AndroidIdInSP, idValue);
        editor.putBoolean(DoNotTrackInSP, dntValue);
        editor.putLong(LAST_UPDATED, System.currentTimeMillis());
        editor.apply();
    }

    public String get_oAndadvid() {
        return O_ANDADVID;
    }

    public boolean get_doNotTrack() {
        return DO_NOT_TRACK;
    }

    public String getBundleId(){
        return bundleId;
    }

    public Set<String> getAnalyticsPrefReportEventGroups(Context context) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> currVal = new HashSet<>();
        // A missing key defaults to "[]", giving an empty set; a parse error keeps whatever was
        // added before it, which is none if the array itself fails.
        String val = shared.getString(KEY_PREF_REPORT_EVENT_GROUPS, "[]");
        try {
            JSONArray js = new JSONArray(val);
            if(js!=null) {
                int tot = js.length();
                for(int i = 0; i<tot; i++){
                    String group = js.getString(i);
                    currVal.add(group);
                }
            }
        } catch (JSONException e) {
        }
        return currVal;
    }

    public void setAnalyticsPrefReportEventGroups(Context context, Set<String> newVal) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shared.edit();

        // The array follows the set's iteration order; a set cannot hold duplicate groups.
        JSONArray js = new JSONArray(newVal);
        editor.putString(KEY_PREF_REPORT_EVENT_GROUPS, js.toString());
        editor.apply();
    }

    public void setAnalyticsPrefReportCrashEvents(Context context, boolean newVal) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(KEY_PREF_REPORT_CRASH_EVENTS, newVal);
        editor.apply();
    }

    public boolean getAnalyticsPrefReportCrashEvents(Context context) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        // Crash reporting is off until explicitly set.
        return shared.getBoolean(KEY_PREF_REPORT_CRASH_EVENTS, false);
    }

    public void setAnalyticsPrefReportDMPEvents(Context context, boolean newVal) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shared.edit();
        // Stored as YES/NO ints so an unset value (DEF) stays distinguishable.
        editor.putInt(KEY_PREF_REPORT_DMP_EVENTS, newVal ? VAL_PREF_REPORT_DMP_EVENTS_YES : VAL_PREF_REPORT_DMP_EVENTS_NO);
        editor.apply();
    }

    public boolean getAnalyticsPrefReportDMPEvents(Context context) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        // Unset (DEF) and YES both return true; only an explicit NO disables, so DMP reporting is
        // on by default.
        int res = shared.getInt(KEY_PREF_REPORT_DMP_EVENTS, VAL_PREF_REPORT_DMP_EVENTS_DEF);
        if(res != VAL_PREF_REPORT_DMP_EVENTS_NO) {
            return true;
        }
        return false;
    }
}

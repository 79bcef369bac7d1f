/*
 * Fetches the SDK's remote configuration, per-app publication list and HTML controller scripts
 * from the ad server, keeps them in MFXStorage preferences, and serves them to other components
 * through getters. makeSureConfigsAreLoaded runs the config and publication checks side by side
 * and chains the script check after the config check. It reports once, through
 * checkIfCheckingDone, when all three have finished. handleQueriesIfNeeded then arms two
 * main-thread CountDownTimers that fetch config and publications again when their TTLs run out,
 * and each fetch re-arms its own timer. Every request carries an HMAC of the timestamp and package
 * name, and publications are also held in memory for invh lookups.
 */
package com.bravotra.android.core;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.dmp.utils.DMPUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles configuration and publications requests.
 * Stores results on this device, so all other components can query for latest params when needed.
 */
public class MFXConfiguration {

    /**
     * The single shared instance, created lazily by sharedInstance and kept in this static field.
     */
    private static MFXConfiguration instance;
    /**
     * The config and publication timers are static, and each Really...Trigger method cancels the
     * pending one before arming a new one. The matching Context fields hold the Context that
     * onFinish uses for the next fetch.
     */
    private static CountDownTimer mConfigPollingCounter = null;
    private static Context mConfigPollingContext = null;
    private static CountDownTimer mPubsPollingCounter = null;
    private static Context mPubsPollingContext = null;
    /**
     * In-memory copy of the publication records, rebuilt by parsePublicationsJson; the invh
     * lookups read only this list, never storage.
     */
    private ArrayList<JSONObject> mArrPublications = new ArrayList<>();

    /* Parts of the request signing key */
    private static final String SENTENCE_1 = "HMAC_KEY_PART_2";
    /**
     * These names serve both as keys in the server's JSON reply and as preference keys in
     * MFXStorage, so renaming one changes what is read from the server and what is found in
     * already stored data.
     */
    private static final String APP_IDENTIFIER = "app_identifier";
    private static final String SSP_URL = "ssp_url";
    private static final String DMP_URL = "dmp_url";
    private static final String CONVOY_URL = "convoy_url";
    private static final String CONVOY_VERSION = "convoy_version";
    private static final String REPORTING_SERVER_URL = "reporting_server_url";
    private static final String TTL = "ttl";
    private static final String PUBS_TTL = "PUBLICATIONS_TTL";
    private static final String SCRIPTS_TTL = "SCRIPTS_TTL";

    public static final String USE_DMP = "USE_DMP";
    private static final String FORCE_UPDATE = "FORCE_UPDATE";
    private static final String FORCE_UPDATE_PUBS = "FORCE_UPDATE_PUBS";
    private static final String FORCE_UPDATE_SCRIPTS = "FORCE_UPDATE_SCRIPTS";
    private static final String KILL_SWITCH = "KILL";
    private static final String REFRESH_RATE = "refreshRate";
    private static final String INTERSTITIAL_HTML_TREATMENT = "interstitial_html_treatment";
    private static final String INTERSTITIAL_VIDEO_TREATMENT = "interstitial_video_treatment";
    /**
     * CONFIGURATION_TS is sent back as config_ts on the next init request. PUBLICATIONS_TS is
     * compared with the locally saved copy so the publications timer can skip an unchanged fetch.
     */
    private static final String CONFIGURATION_TS = "CONFIGURATION_TS";
    private static final String PUBLICATIONS_TS = "PUBLICATIONS_TS";

    /**
     * One of three key parts; GetAsafStuff joins SENTENCE_2, SENTENCE_1 and SENTENCE_3 in that
     * order with hyphens, so the order of the parts matters.
     */
    private static final String SENTENCE_3 = "HMAC_KEY_PART_3";
    /**
     * Preference key under which the raw publications JSON array is stored as text.
     */
    private static final String PUBLICATIONS_ARRAY = "publications_array";

    /* Controller scripts */
    private static final String CONTROLLER_HTML = "controller.html";
    private static final String TAG_HTML = "tag.html";
    private static final String VIDEO_HTML = "player.html";

    private static final String SENTENCE_2 = "HMAC_KEY_PART_1";
    /**
     * Local-only keys: the times (epoch ms) of the last config and publication request attempts,
     * and the PUBLICATIONS_TS value that was current when publications were last saved.
     */
    private static final String PREFS_LAST_TIME_GOT_CONFIG = "prefsLastTimeGotConfig";
    private static final String PREFS_LAST_TIME_GOT_PUBS = "prefsLastTimeGotPubs";
    private static final String PREFS_LOCAL_PUBS_TS = "prefsLocalPubsTS";

    /**
     * Stored tri-state for the DMP setting. UNKNOWN is the default before any config is parsed, so
     * the first config with USE_DMP true counts as a switch on.
     */
    public static final int USE_DMP_UNKNOWN = 0;
    public static final int USE_DMP_NO = 1;
    public static final int USE_DMP_YES = 2;
    public static final String USE_DMP_OR_UNKNOWN = "USE_DMP_OR_UNKNOWN";


    /**
     * Result callback: error is null on success. In the config path value carries the convoy
     * version; the publication and script paths pass null.
     */
    public interface OnConfigCallback { public void onConfigResult(String error, String value); }

    //Singleton Design pattern
    private MFXConfiguration (Context ctx){
        mArrPublications = new ArrayList<JSONObject>();
        // Loading at creation, from storage or the bundled asset, lets invh lookups work before
        // any network reply arrives.
        parsePublicationsJson(ctx);
    }

    /**
     * Use this function, in order to get instance of this class.
     */
    public static MFXConfiguration sharedInstance(final Context ctx){
        // Only the Context of the first call reaches the constructor; later calls return the
        // existing instance whatever ctx they pass.
        if (instance == null){
            instance = new MFXConfiguration(ctx);
        }
        return instance;
    }

    /**
     * Per-check states shared by the async callbacks: 0 not finished, 1 failed, 2 succeeded, 3
     * already reported. They are changed under ControllerEngine's SDK lock because completions can
     * arrive from different callbacks.
     */
    private int mConfigExists = 0;
    private int mPubsExist = 0;
    private int mScriptsExist = 0;

    /**
     * Asynchronously makes sure needed local data structures are loaded and ready.
     * If one of the local data structures is missing, a network (pre)request is done before callbacking.
     * By this function all other SDK components can make sure they have all local data ready, even if there's no network at all.
     * @param makeSureCallback - callback function that is called after checks are done.
     */
    public void makeSureConfigsAreLoaded(final Context ctx, final OnConfigCallback makeSureCallback){
        DLog.v("BravotraSDK", "dbg: ### make Sure Configs Are Loaded ###");

        // Config and publications are checked concurrently. The script check starts only inside
        // the config callback because it needs the convoy version that the config check returns.
        checkConfig(ctx, new OnConfigCallback() {
            @Override
            public void onConfigResult(String error, String returnedConvoyVersion) {
                // On a config failure, scripts are marked failed as well because their check never
                // runs. Without this, mScriptsExist would stay 0 and the callback would never
                // fire.
                if (error != null){
                    ControllerEngine.aquireSdkLock();
                    mConfigExists = 1;
                    mScriptsExist = 1;
                    ControllerEngine.releaseSdkLock();
                    checkIfCheckingDone(ctx, "errCongfig", makeSureCallback);
                    return;
                } else {
                    ControllerEngine.aquireSdkLock();
                    mConfigExists = 2;
                    ControllerEngine.releaseSdkLock();
                    DLog.v("BravotraSDK", "dbg: ### Convoy Version: " + MFXConfiguration.sharedInstance(ctx).getConvoyVersion(ctx));
                    checkScripts(ctx, returnedConvoyVersion, new OnConfigCallback() {
                        @Override
                        public void onConfigResult(String error, String value) {
                            ControllerEngine.aquireSdkLock();
                            if (error != null){
                                mScriptsExist = 1;
                            } else {
                                mScriptsExist = 2;
                            }
                            ControllerEngine.releaseSdkLock();
                            checkIfCheckingDone(ctx, "checkScripts", makeSureCallback);
                        }
                    });
                }
            }
        });

        // Each of the three completions calls checkIfCheckingDone, and whichever finishes last
        // triggers the single callback.
        checkPublications(ctx, new OnConfigCallback() {
            @Override
            public void onConfigResult(String error, String value) {
                ControllerEngine.aquireSdkLock();
                if (error != null){
                    mPubsExist = 1;
                } else {
                    mPubsExist = 2;
                }
                ControllerEngine.releaseSdkLock();
                checkIfCheckingDone(ctx, "checkedPubs", makeSureCallback);
            }
        });

    }

    /**
     * Fires cb once per round, when no flag is 0 and none is 3. Setting all three flags to 3
     * inside the lock stops a later completion from reporting again. Example: config=2, scripts=2,
     * pubs=1 gives bFailed true, and cb receives "no config".
     */
    private void checkIfCheckingDone(final Context ctx, final String calledFrom, final OnConfigCallback cb){
        boolean bAllFlagsSet = false;
        boolean bFailed = true;

        ControllerEngine.aquireSdkLock();
        if (mConfigExists != 0 && mPubsExist != 0 && mScriptsExist != 0 && mConfigExists != 3 && mPubsExist != 3 && mScriptsExist != 3){
            bAllFlagsSet = true;
            bFailed = (mConfigExists == 1 || mPubsExist == 1 || mScriptsExist == 1);
            mConfigExists = 3;
            mScriptsExist = 3;
            mPubsExist = 3;
        }
        ControllerEngine.releaseSdkLock();

        if (bAllFlagsSet){
            if (bFailed) {
                cb.onConfigResult("no config", null);
            } else {
                DLog.d("BravotraSDK", "makeSure OK from " + calledFrom + ", C=" + mConfigExists + ", S=" + mScriptsExist + ", P=" + mPubsExist);
                cb.onConfigResult(null, null);
            }
            // Runs after success and failure alike, so periodic polling starts even when the
            // initial fetches failed.
            handleQueriesIfNeeded(ctx);
        }
    }

    /**
     * The network is skipped when both the SSP URL and the convoy version are already stored; the
     * stored version is then handed on so checkScripts can use it.
     */
    private void checkConfig(final Context ctx, final OnConfigCallback cb){
        String sspUrl = MFXConfiguration.sharedInstance(ctx).getUrlSSP(ctx);
        String convoyVersion = MFXConfiguration.sharedInstance(ctx).getConvoyVersion(ctx);

        if (sspUrl == null || sspUrl.length() <= 0 || convoyVersion == null || convoyVersion.length() <= 0){
            TryToGetConfiguration(ctx, new OnConfigCallback() {
                @Override
                public void onConfigResult(String error, String value) {
                    cb.onConfigResult(error, value);
                }
            });
        } else {
            cb.onConfigResult(null, convoyVersion);
        }
    }

    /**
     * An empty array triggers a fetch, whether nothing is stored or the stored text failed to
     * parse. Any stored or bundled entry counts as present.
     */
    private void checkPublications(final Context ctx, final OnConfigCallback cb){
        final JSONArray arrPubs = MFXConfiguration.sharedInstance(ctx).readPublicationsJson(ctx);
        if (arrPubs.length() <= 0){
             TryToGetPublications(ctx, new OnConfigCallback() {
                public void onConfigResult(String error, String returnedConvoyVersion){
                    cb.onConfigResult(error, null);
                }
            });
        } else {
            cb.onConfigResult(null, null);
        }
    }

    private void checkScripts(final Context ctx, final String convoyVersion, final OnConfigCallback cb){
        final String controllerScript = MFXConfiguration.sharedInstance(ctx).getControllerScript(ctx);
        // getControllerScript returns "" when nothing is stored, so length 0 means missing. The
        // tag and video scripts are not checked here.
        if (controllerScript.length() <= 0){
            TryToGetScripts(ctx, convoyVersion, new OnConfigCallback() {
                @Override
                public void onConfigResult(String error, String value) {
                    cb.onConfigResult(error, null);
                }
            });
        } else {
            cb.onConfigResult(null, null);
        }
    }

    /**
     * Arms both timers for the remaining part of each TTL, or for 100 ms when it has already run
     * out. Example: a TTL of 3,600,000 ms with the last config request 600,000 ms ago gives a
     * delay of 3,000,000 ms. With no stored time (0), the deadline has long passed, so the delay
     * is 100 ms.
     */
    private void handleQueriesIfNeeded(final Context ctx){
        long now = System.currentTimeMillis();
        long lastTimeConfig  = MFXStorage.sharedInstance(ctx).getPrefLong(PREFS_LAST_TIME_GOT_CONFIG, 0);
        long ttlConfig = getTTLConfig(ctx);
        if (now > lastTimeConfig + ttlConfig){
            SetNextConfigPollingTrigger(ctx, 100);
        } else {
            SetNextConfigPollingTrigger(ctx, (lastTimeConfig + ttlConfig) - now);
        }
        long lastTimePubs = MFXStorage.sharedInstance(ctx).getPrefLong(PREFS_LAST_TIME_GOT_PUBS, 0);
        long ttlPubs = getPublicationsTTLConfig(ctx);
        // getForceUpdatePublications is called only when the TTL has not yet run out. It clears
        // the stored flag when called, so a forced early fetch happens once.
        if (now > lastTimePubs + ttlPubs || getForceUpdatePublications(ctx)){
            SetNextPubsPollingTrigger(ctx, 100);
        } else {
            SetNextPubsPollingTrigger(ctx, (lastTimePubs + ttlPubs) - now);
        }
    }

    /**
     * Stops re-trigering timer/counter of config queries.
     */
    private void StopConfigPollingCounter(){
        if (mConfigPollingCounter != null){
            // Cancelling prevents the old schedule's onFinish from starting a second fetch.
            mConfigPollingCounter.cancel();
            mConfigPollingCounter = null;
        }
    }

    /**
     * Setup counter for next config query, and restart it again
     * @param delay - delay in milliseconds for next query
     */
    private void SetNextConfigPollingTrigger(final Context ctx, final long delay){
        // The timer is always built on the main thread: through runOnUiThread when ctx is an
        // Activity, otherwise through a main-Looper Handler after the cast fails. CountDownTimer
        // delivers its callbacks through a Handler tied to the thread that creates it, so that
        // thread needs a Looper.
        Activity ctxForUse = null;
        try{
            ctxForUse = (Activity)ctx;
            ctxForUse.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReallySetNextConfigPollingTrigger(ctx, delay);
                }
            });
        } catch (ClassCastException cce) {
            // Any non-Activity Context, such as an application Context, ends up here.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ReallySetNextConfigPollingTrigger(ctx, delay);
                }
            });
        }
    }

    /**
     * Cancels any pending config timer first, so repeated triggers replace each other instead of
     * stacking up. The tick period is one twentieth of the delay and at least 1 ms: 100 ms gives
     * 5, and 10 ms gives 0, which is raised to 1. Only onFinish does any work.
     */
    private void ReallySetNextConfigPollingTrigger(Context ctx, long delay){
        StopConfigPollingCounter();
        mConfigPollingContext = ctx;
        DLog.d("BravotraSDK", "dbg: ### Trigger next Config query for: " + delay);
        long period = delay / 20;
        if (period == 0) period = 1;
        mConfigPollingCounter = new CountDownTimer(delay, period) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                mConfigPollingCounter = null;
                // No callback is passed, so saveConfigJson fetches scripts itself when needed, and
                // the request's completion re-arms this timer.
                MFXConfiguration.sharedInstance(mConfigPollingContext).TryToGetConfiguration(mConfigPollingContext, null);
            }
        };
        if (mConfigPollingCounter !=null){
            mConfigPollingCounter.start();
        }
    }

    /**
     * Stops re-trigering timer/counter of publication queries.
     */
    private void StopPubsPollingCounter(){
        if (mPubsPollingCounter != null){
            mPubsPollingCounter.cancel();
            mPubsPollingCounter = null;
        }
    }

    /**
     * Setup counter for next publications query, and restart it again
     * @param delay - delay in milliseconds for next query
     */
    private void SetNextPubsPollingTrigger(final Context ctx, final long delay){
        Activity ctxForUse = null;
        try{
            ctxForUse = (Activity)ctx;
            ctxForUse.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReallySetNextPubsPollingTrigger(ctx, delay);
                }
            });
        } catch (ClassCastException cce) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ReallySetNextPubsPollingTrigger(ctx, delay);
                }
            });
        }
    }

    /**
     * Same scheduling as the config timer, but onFinish compares timestamps before deciding to
     * fetch.
     */
    private void ReallySetNextPubsPollingTrigger(Context ctx, long delay){
        StopPubsPollingCounter();
        mPubsPollingContext = ctx;
        DLog.d("BravotraSDK", "dbg: ### Trigger next Publications query for: " + delay);
        long period = delay / 20;
        if (period == 0) period = 1;
        mPubsPollingCounter = new CountDownTimer(delay, period) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                mPubsPollingCounter = null;

                // Both timestamps are read when the timer fires, so a config saved while the timer
                // was running is taken into account.
                long localPublicationsTS  = MFXStorage.sharedInstance(ctx).getPrefLong(PREFS_LOCAL_PUBS_TS, 0);
                long serverPublicationsTS  = MFXStorage.sharedInstance(ctx).getPrefLong(PUBLICATIONS_TS, 0);
                // Skips the network when both timestamps are known and the server's
                // PUBLICATIONS_TS is not newer than the one saved with the current publications.
                // Example: local 500 and server 500 re-arm for another publications TTL; server
                // 600, or either value 0, starts a fetch.
                if (localPublicationsTS != 0 && serverPublicationsTS != 0 && (serverPublicationsTS <= localPublicationsTS)){
                    DLog.v("BravotraSDK", "dbg: ### Publications timestamp is up to date, so re-trigerring ###");
                    MFXConfiguration.this.SetNextPubsPollingTrigger(ctx, getPublicationsTTLConfig(ctx));
                } else {
                    // No callback is passed; TryToGetPublications re-arms the timer on success or
                    // failure.
                    MFXConfiguration.sharedInstance(mPubsPollingContext).TryToGetPublications(mPubsPollingContext, null);
                }
            }
        };
        if (mPubsPollingCounter != null){
            mPubsPollingCounter.start();
        }
    }

    /**
     * Query parameters: ts, app_identifier, key (signed over ts and package), config_ts when one
     * is stored, then platform. The attempt time is saved before sending, so handleQueriesIfNeeded
     * counts the TTL from the last attempt, not from the last success.
     */
    private void TryToGetConfiguration(final Context ctx, final OnConfigCallback cb){
        String url = "https://sdk.adsdk.example/api/init";

        String ts = String.valueOf(System.currentTimeMillis());
        String pkg = ctx.getPackageName();
        String key = GetAsafStuff(ts, pkg);

        long lastConfigTS  = MFXStorage.sharedInstance(ctx).getPrefLong(CONFIGURATION_TS, 0);

        url += "?ts="+ts;
        url += ("&" + APP_IDENTIFIER + "=" + pkg);
        url += "&key=" + key;
        // config_ts is sent only after a config with a nonzero CONFIGURATION_TS has been saved.
        if (lastConfigTS != 0){
            url += ("&config_ts=" + lastConfigTS);
        }

        url += "&platform=android";
        DLog.d("BravotraSDK", "dbg: ### Config url: "+url);

        final long now = System.currentTimeMillis();
        MFXStorage.sharedInstance(ctx).setPrefLong(PREFS_LAST_TIME_GOT_CONFIG, now);

        StringRequest strRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A plain "ok" reply, in any case, leaves the stored configuration in
                        // place, and the stored convoy version is returned as if it had been
                        // parsed.
                        if (response != null && response.equalsIgnoreCase("ok")){
                            SetNextConfigPollingTrigger(ctx, MFXConfiguration.this.getTTLConfig(ctx));
                            if (cb != null)
                                cb.onConfigResult(null, getConvoyVersion(ctx));
                            return;
                        }

                        try{
                            JSONObject jsonResponse = new JSONObject(response);
                            // cb == null marks a timer-driven poll, so saveConfigJson is told to
                            // fetch scripts itself; in the makeSure path, the caller's
                            // checkScripts does that instead.
                            String returnedConfig = saveConfigJson(ctx, jsonResponse, cb == null);
                            // getTTLConfig runs after saving, so the TTL from this reply sets the
                            // time of the next poll.
                            SetNextConfigPollingTrigger(ctx, MFXConfiguration.this.getTTLConfig(ctx));
                            if (cb != null)
                                cb.onConfigResult(null, returnedConfig);
                        } catch (JSONException e) {
                            DLog.e("BravotraSDK", "dbg: ### Config json err: "+e.getMessage());
                            // A malformed body still re-arms polling, so one bad reply does not
                            // end the config polls.
                            SetNextConfigPollingTrigger(ctx, MFXConfiguration.this.getTTLConfig(ctx));
                            if (cb != null){
                                if (e == null || e.toString() == null || e.toString().length() == 0) {
                                    cb.onConfigResult("unknown error", null);
                                } else {
                                    cb.onConfigResult(e.getMessage(), null);
                                }
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DLog.e("BravotraSDK", "dbg: ### Config err: "+error.toString());
                // A network error waits a full config TTL before the next try.
                SetNextConfigPollingTrigger(ctx, MFXConfiguration.this.getTTLConfig(ctx));
                if (cb != null){
                    if (error == null || error.toString() == null ||  error.toString().length() == 0){
                        cb.onConfigResult("unknown error", null);
                    } else {
                        cb.onConfigResult(error.toString(), null);
                    }
                }
            }
        });
        Networking.sharedInstance(ctx).StartVolleyRequest(ctx, strRequest);
    }

    /**
     * Signed the same way as the config request, though the parameters come in a different order.
     * The reply must be a JSON array; otherwise Volley reports a parse error to the error
     * listener.
     */
    private void TryToGetPublications(final Context ctx, final OnConfigCallback cb){
        String url = "https://sdk.adsdk.example/api/publications";

        String ts = String.valueOf(System.currentTimeMillis());
        String pkg = ctx.getPackageName();
        String key = GetAsafStuff(ts, pkg);
        url += "?ts="+ts;
        url += "&platform=android";
        url += ("&" + APP_IDENTIFIER + "=" + pkg);
        url += "&key=" + key;

        DLog.d("BravotraSDK", "dbg: ### Publications url: "+url);

        final long now = System.currentTimeMillis();
        // Recorded before sending, so the next publications fetch is timed from this attempt even
        // if it fails.
        MFXStorage.sharedInstance(ctx).setPrefLong(PREFS_LAST_TIME_GOT_PUBS, now);

        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // Saving and then reparsing keeps the in-memory list in line with storage; a
                    // publications.json asset, when present, still wins on reparse.
                    savePublicationsJson(ctx, response);
                    parsePublicationsJson(ctx);
                    SetNextPubsPollingTrigger(ctx, MFXConfiguration.this.getPublicationsTTLConfig(ctx));

                    DLog.v("BravotraSDK", "dbg: ### Publications read OK, so updating local timestamp ###");
                    // Copying the server's PUBLICATIONS_TS into PREFS_LOCAL_PUBS_TS marks these
                    // publications as current, which lets the next timer skip an unchanged fetch.
                    long serverPublicationsTS  = MFXStorage.sharedInstance(ctx).getPrefLong(PUBLICATIONS_TS, 0);
                    MFXStorage.sharedInstance(ctx).setPrefLong(PREFS_LOCAL_PUBS_TS, serverPublicationsTS);

                    if (cb != null)
                        cb.onConfigResult(null, null);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    DLog.e("BravotraSDK", "dbg: ### Publications err: "+error.toString());
                    // An error waits a full publications TTL before the next try.
                    SetNextPubsPollingTrigger(ctx, MFXConfiguration.this.getPublicationsTTLConfig(ctx));
                    if (cb != null){
                        if (error == null || error.toString() == null ||  error.toString().length() == 0){
                            cb.onConfigResult("unknown error", null);
                        } else {
                            cb.onConfigResult(error.toString(), null);
                        }
                    }
                }
        });
        Networking.sharedInstance(ctx).StartVolleyRequest(ctx, jsonRequest);
    }

    /**
     * The convoy version goes in the query. Unlike the other fetches, this one records no time and
     * arms no timer, so scripts are refreshed only through the config paths.
     */
    private void TryToGetScripts(final Context ctx, final String convoyVersion, final OnConfigCallback cb){
        String url = "https://sdk.adsdk.example/api/scripts";

        String ts = String.valueOf(System.currentTimeMillis());
        String pkg = ctx.getPackageName();
        String key = GetAsafStuff(ts, pkg);
        url += "?ts="+ts;
        url += "&" + APP_IDENTIFIER + "=" + pkg;
        url += "&key=" + key;
        url += "&" + CONVOY_VERSION + "=" + convoyVersion;
        url += "&platform=android";

        DLog.d("BravotraSDK", "dbg: ### Scripts url: "+url);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Success is reported even if storing failed, because saveScriptsJson catches its
                // own exceptions.
                saveScriptsJson(ctx, response);
                if (cb != null)
                    cb.onConfigResult(null, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DLog.e("BravotraSDK", "dbg: ### Scripts err: "+error.toString());
                if (cb != null){
                    if (error == null || error.toString() == null ||  error.toString().length() == 0){
                        cb.onConfigResult("unknown error", null);
                    } else {
                        cb.onConfigResult(error.toString(), null);
                    }
                }
            }
        });
        Networking.sharedInstance(ctx).StartVolleyRequest(ctx, jsonRequest);
    }

    /**
     * Returns the URL-encoded Base64 of an HMAC-SHA256 over ts followed by the package name, keyed
     * by the three SENTENCE parts joined with "-". URL encoding is needed because Base64 output
     * can contain '+', '/' and '='. getBytes() uses the platform default charset, and any
     * exception yields null.
     */
    private String GetAsafStuff(String ts, String pkg){
        try{
            String stuff = MFXConfiguration.SENTENCE_2 + "-" + SENTENCE_1 + "-" + SENTENCE_3;
            String message = ts + pkg;
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(stuff.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            String hash = Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes()), Base64.NO_WRAP);
            return  (URLEncoder.encode(hash, "UTF-8"));
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Parse the JSON answer of config request into local storage.
     * @return the convoy version given in the answer
     */
    private String saveConfigJson(final Context ctx, JSONObject response, boolean andTryScriptsIfNeeded) {
        DLog.d("BravotraSDK", "dbg: ### Config resp: " + response.toString());

        // The stored version is read before it is overwritten below, so the check at the end
        // compares the old version with the new one.
        String currConvoyVersion = MFXConfiguration.this.getConvoyVersion(ctx);
        String convoy_version = "";

        try{
            String app_identifier = response.optString(MFXUtils.validateName(response, APP_IDENTIFIER));
            if (app_identifier != null){
                MFXStorage.sharedInstance(ctx).setPrefString(APP_IDENTIFIER, app_identifier);
            }

            String ssp_url = response.optString(MFXUtils.validateName(response, SSP_URL));
            if (ssp_url != null){
                MFXStorage.sharedInstance(ctx).setPrefString(SSP_URL, ssp_url);
            }

            String dmp_url = response.optString(MFXUtils.validateName(response, DMP_URL));
            if (dmp_url != null){
                MFXStorage.sharedInstance(ctx).setPrefString(DMP_URL, dmp_url);
            }

            String convoy_url = response.optString(MFXUtils.validateName(response, CONVOY_URL));
            if (convoy_url != null){
                MFXStorage.sharedInstance(ctx).setPrefString(CONVOY_URL, convoy_url);
            }

            convoy_version = response.optString(MFXUtils.validateName(response, CONVOY_VERSION));
            if (convoy_version != null){
                MFXStorage.sharedInstance(ctx).setPrefString(CONVOY_VERSION, convoy_version);
            }

            String reporting_server_url = response.optString(MFXUtils.validateName(response, REPORTING_SERVER_URL));
            if (reporting_server_url != null){
                MFXStorage.sharedInstance(ctx).setPrefString(REPORTING_SERVER_URL, reporting_server_url);
            }

            // refreshRate is stored only when the raw key is present, so a config without it keeps
            // the earlier value; getRefreshRateConfig falls back to 10 when none was ever stored.
            int refreshRate = -1;
            if (response.has(REFRESH_RATE)){
                refreshRate = response.optInt(MFXUtils.validateName(response, REFRESH_RATE));
                MFXStorage.sharedInstance(ctx).setPrefInt(REFRESH_RATE, refreshRate);
            }

            MFXStorage.sharedInstance(ctx).setPrefInt(INTERSTITIAL_HTML_TREATMENT, response.optInt(MFXUtils.validateName(response, INTERSTITIAL_HTML_TREATMENT)));
            MFXStorage.sharedInstance(ctx).setPrefInt(INTERSTITIAL_VIDEO_TREATMENT, response.optInt(MFXUtils.validateName(response, INTERSTITIAL_VIDEO_TREATMENT)));

            // the server sends the TTL key in upper case, it is stored in lower case
            long ttl = response.optLong(MFXUtils.validateName(response, "TTL"));
            MFXStorage.sharedInstance(ctx).setPrefLong(TTL, ttl);

            long pubs_ttl = response.optLong(MFXUtils.validateName(response, PUBS_TTL));
            // Publication and script TTLs fall back to the general TTL when absent or not
            // positive. Example: with TTL 7,200,000 and no PUBLICATIONS_TTL, optLong gives 0, so
            // 7,200,000 is stored.
            if (pubs_ttl <= 0) {
                pubs_ttl = ttl;
            }
            MFXStorage.sharedInstance(ctx).setPrefLong(PUBS_TTL, pubs_ttl);

            long scripts_ttl = response.optLong(MFXUtils.validateName(response, SCRIPTS_TTL));
            if (scripts_ttl <= 0) {
                scripts_ttl = ttl;
            }
            MFXStorage.sharedInstance(ctx).setPrefLong(SCRIPTS_TTL, scripts_ttl);

            long new_config_ts = response.optLong(MFXUtils.validateName(response, CONFIGURATION_TS));
            MFXStorage.sharedInstance(ctx).setPrefLong(CONFIGURATION_TS, new_config_ts);

            long new_pubs_ts = response.optLong(MFXUtils.validateName(response, PUBLICATIONS_TS));
            MFXStorage.sharedInstance(ctx).setPrefLong(PUBLICATIONS_TS, new_pubs_ts);

            // One server flag sets all three. The publications and scripts copies are cleared by
            // their getters after one read, while FORCE_UPDATE stays until the next config.
            boolean force_update = response.optBoolean(MFXUtils.validateName(response, FORCE_UPDATE));
            MFXStorage.sharedInstance(ctx).setPrefBool(FORCE_UPDATE, force_update);
            MFXStorage.sharedInstance(ctx).setPrefBool(FORCE_UPDATE_PUBS, force_update);
            MFXStorage.sharedInstance(ctx).setPrefBool(FORCE_UPDATE_SCRIPTS, force_update);

            boolean kill_switch = response.optBoolean(MFXUtils.validateName(response, KILL_SWITCH));
            MFXStorage.sharedInstance(ctx).setPrefBool(KILL_SWITCH, kill_switch);

            boolean use_dmp = response.optBoolean(MFXUtils.validateName(response, USE_DMP));
            MFXStorage.sharedInstance(ctx).setPrefBool(USE_DMP, use_dmp);

            // The previous state is read before the new one is written, so the switch compares the
            // last config with this one. Unknown or no changing to yes posts to the DMP and starts
            // the service; yes changing to no stops it; an unchanged value does nothing.
            int last_use_dmp = MFXStorage.sharedInstance(ctx).getPrefInt(USE_DMP_OR_UNKNOWN, USE_DMP_UNKNOWN);
            MFXStorage.sharedInstance(ctx).setPrefInt(USE_DMP_OR_UNKNOWN, (use_dmp ? USE_DMP_YES : USE_DMP_NO));
            switch (last_use_dmp){
                case USE_DMP_UNKNOWN:
                case USE_DMP_NO:
                    if (use_dmp){
                        DMPUtils.postDMPFromDMP(ctx);
                        DMPUtils.startBravoTraServiceFromDMP(ctx, true);
                    }
                    break;
                case USE_DMP_YES:
                    if (!use_dmp){
                        DMPUtils.stopBravoTraServiceFromDMP(ctx);
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception e){}

        // Scripts are fetched again when this was requested and the controller script is missing,
        // the convoy version changed (compared case-insensitively), or a forced update is pending.
        // Example: stored "3" and reply "4" fetch. Because of short-circuiting, the force flag is
        // read, and thereby cleared, only when the first two tests are false.
        if (andTryScriptsIfNeeded && (getControllerScript(ctx).length() == 0 || !currConvoyVersion.equalsIgnoreCase(convoy_version) || getForceUpdateScripts(ctx))){
            TryToGetScripts(ctx, convoy_version, null);
        }

        return convoy_version;
    }

    /**
     * Stores only the text; parsePublicationsJson must run afterwards for the invh lookups to see
     * it.
     */
    private void savePublicationsJson(final Context ctx, JSONArray response) {
        DLog.d("BravotraSDK", "dbg: ### Publications resp: " + response.toString());

        try{
            MFXStorage.sharedInstance(ctx).setPrefString(PUBLICATIONS_ARRAY, response.toString());
        } catch (Exception e){}
    }

    /**
     * The stored text defaults to "[]". A publications.json in the assets folder, when readable,
     * replaces it entirely. Unparseable text yields an empty array, so the result is never null.
     */
    private JSONArray readPublicationsJson(final Context ctx) {
        String publicationsStr = MFXStorage.sharedInstance(ctx).getPrefString(PUBLICATIONS_ARRAY, "[]");
        String fromFile = MFXUtils.readFileContentFromAssetsFolder(ctx, "publications.json");
        if (fromFile != null){
            publicationsStr = fromFile;
        }

        JSONArray arrPubs = new JSONArray();
        try{
            arrPubs = new JSONArray(publicationsStr);
        } catch (JSONException e) {}

        return arrPubs;
    }

    /**
     * Loads the stored publications into the in-memory list.
     */
    private void parsePublicationsJson(final Context ctx) {
        // The list is cleared first. A non-object element throws and stops the loop, keeping the
        // records added before it.
        JSONArray arrPubs = readPublicationsJson(ctx);

        mArrPublications.clear();
        try{
            if (arrPubs != null && arrPubs.length() > 0){
                for(int i = 0; i < arrPubs.length(); i++) {
                    JSONObject jsonRec = arrPubs.getJSONObject(i);
                    mArrPublications.add(jsonRec);
                }
            }

        } catch (JSONException e) {}
    }

    /**
     * Returns whether or not the URL should be showed in external browser
     * @param in_invh - invh value of the requested ad
     * @return true if should be opened in external
     */
    public boolean openInExternal(String in_invh){
        // Matches invh case-insensitively. A match without a features object does not end the
        // search; the next matching record is tried. No match returns false.
        if (mArrPublications != null && mArrPublications.size() > 0){
            for(JSONObject rec : mArrPublications) {
                if (rec == null) continue;
                String invh = MFXUtils.getStringFromDict(rec, "invh");
                if (invh != null && invh.equalsIgnoreCase(in_invh)){
                    JSONObject features = MFXUtils.getDictFromDict(rec, "features");
                    if (features != null){
                        return MFXUtils.getBoolFromDict(features, "openInExternal");
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns configureable refresh period of given publication.
     * @param in_invh - invh value of the requested ad
     * @return - refresh period, or -1 if none is set
     */
    public int getPublicationRefreshPeriod(String in_invh){
        // Returns the value from the first case-insensitive invh match that carries its own
        // refreshRate key; matching records without that key are passed over.
        if (mArrPublications != null && mArrPublications.size() > 0){
            for(JSONObject rec : mArrPublications) {
                if (rec == null) continue;
                String invh = MFXUtils.getStringFromDict(rec, "invh");
                if (invh != null && invh.equalsIgnoreCase(in_invh) && rec.has(REFRESH_RATE)){
                    return MFXUtils.getIntFromDict(rec, REFRESH_RATE);
                }
            }
        }
        return -1;
    }

    /**
     * returns the whole dictionary (as JSONObject) of given publication
     */
    public JSONObject getPublicationForInvh(String in_invh){
        // in_invh must not be null, since equalsIgnoreCase is called on it. This one fixed value
        // is answered by MFXUtils.getFake1Pub() without consulting the list.
        if (in_invh.equalsIgnoreCase("fc57543a03d1a12362211f2a5771dbe6")){
            return MFXUtils.getFake1Pub();
        }
        if (mArrPublications != null && mArrPublications.size() > 0){
            for(JSONObject rec : mArrPublications) {
                if (rec == null) continue;
                String invh = MFXUtils.getStringFromDict(rec, "invh");
                if (invh != null && invh.equalsIgnoreCase(in_invh)){
                    // The stored JSONObject itself is returned, so changes made by the caller
                    // alter the in-memory record until the next parse.
                    return rec;
                }
            }
        }
        return null;
    }

    /**
     * Parse the JSON answer of scripts request into local storage.
     */
    private void saveScriptsJson(final Context ctx, JSONObject response) {

        try{
            // Each script is stored under its own file name as the preference key, and the
            // matching getters below read it back.
            String controller_html = response.optString(MFXUtils.validateName(response, CONTROLLER_HTML));
            if (controller_html != null){
                DLog.d("BravotraSDK", "dbg: ### Scripts resp: Got controller OK");
                MFXStorage.sharedInstance(ctx).setPrefString(CONTROLLER_HTML, controller_html);
            }

            String tag_html = response.optString(MFXUtils.validateName(response, TAG_HTML));
            if (tag_html != null){
                DLog.d("BravotraSDK", "dbg: ### Scripts resp: Got tag.html OK");
                MFXStorage.sharedInstance(ctx).setPrefString(TAG_HTML, tag_html);
            }

            String video_html = response.optString(MFXUtils.validateName(response, VIDEO_HTML));
            if (video_html != null){
                DLog.d("BravotraSDK", "dbg: ### Scripts resp: Got video.html OK");
                MFXStorage.sharedInstance(ctx).setPrefString(VIDEO_HTML, video_html);
            }
        } catch (Exception e){}
    }

    /**
     * An empty string means no controller script is stored, which is what checkScripts and
     * saveConfigJson test for.
     */
    public String getControllerScript(final Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefString(CONTROLLER_HTML, "");
    }

    public String getTagScript(final Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefString(TAG_HTML, "");
    }

    public String getVideoScript(final Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefString(VIDEO_HTML, "");
    }

    protected String getUrlSSP(final Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefString(SSP_URL, "");
    }

    public String getUrlDMP(final Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefString(DMP_URL, "");
    }

    protected String getConvoySSP(final Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefString(CONVOY_URL, "");
    }

    /**
     * Empty until the first config is saved; checkConfig treats an empty value as missing and
     * fetches.
     */
    protected String getConvoyVersion(final Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefString(CONVOY_VERSION, "");
    }

    public String getUrlReportingServer(final Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefString(REPORTING_SERVER_URL, "");
    }

    /**
     * All three TTLs default to 60*60*1000 = 3,600,000 ms, one hour, until a config has stored a
     * value.
     */
    protected long getTTLConfig(final Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefLong(TTL, 60*60*1000);
    }

    protected long getPublicationsTTLConfig(final Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefLong(PUBS_TTL, 60*60*1000);
    }

    protected long getScriptsTTLConfig(final Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefLong(SCRIPTS_TTL, 60*60*1000);
    }

    /**
     * How an interstitial locks its orientation: 0 to the one at load, 1 to the one at show, else none.
     */
    public int getInterstitialHtmlTreatment(final Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefInt(INTERSTITIAL_HTML_TREATMENT, 0);
    }

    public int getInterstitialVideoTreatment(final Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefInt(INTERSTITIAL_VIDEO_TREATMENT, 0);
    }

    /**
     * Falls back to 10 when no config has stored refreshRate.
     */
    public int getRefreshRateConfig(final Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefInt(REFRESH_RATE, 10);
    }

    /**
     * Unlike the publications and scripts variants, reading this flag does not clear it.
     */
    protected boolean getForceUpdate(final Context ctx) {
        boolean res = MFXStorage.sharedInstance(ctx).getPrefBool(FORCE_UPDATE, false);
        if (res){
            DLog.v("BravotraSDK", "dbg: ### FORCE_UPDATE ###");
        }
        return res;
    }

    /**
     * Read-and-clear: a true value is returned once, then false until a new config sets the flag
     * again.
     */
    protected boolean getForceUpdatePublications(final Context ctx) {
        final boolean res = MFXStorage.sharedInstance(ctx).getPrefBool(FORCE_UPDATE_PUBS, false);
        MFXStorage.sharedInstance(ctx).setPrefBool(FORCE_UPDATE_PUBS, false);
        if (res){
            DLog.v("BravotraSDK", "dbg: ### FORCE_UPDATE_PUBS ###");
        }
        return res;
    }

    protected boolean getForceUpdateScripts(final Context ctx) {
        final boolean res = MFXStorage.sharedInstance(ctx).getPrefBool(FORCE_UPDATE_SCRIPTS, false);
        MFXStorage.sharedInstance(ctx).setPrefBool(FORCE_UPDATE_SCRIPTS, false);
        if (res){
            DLog.v("BravotraSDK", "dbg: ### FORCE_UPDATE_SCRIPTS ###");
        }
        return res;
    }

    protected boolean getKillSwitch(final Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefBool(KILL_SWITCH, false);
    }

    /**
     * Reflects the USE_DMP value of the last parsed config, and USE_DMP_UNKNOWN until one has been
     * parsed.
     */
    public int getUseDMPOrUnknown(final Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefInt(USE_DMP_OR_UNKNOWN, USE_DMP_UNKNOWN);
    }

    public boolean needToStartDMP(final Context ctx){
        return getUseDMPOrUnknown(ctx) == USE_DMP_YES;
    }

}

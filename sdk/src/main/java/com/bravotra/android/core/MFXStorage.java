/*
 * Keeps request parameters and other settings in one private SharedPreferences file behind a
 * lazily created singleton, with typed get, set and delete methods for strings, longs, doubles,
 * ints and booleans. Every key is lowercased before use, and the typed accessors other than
 * deletePrefBool hold ControllerEngine's prefs lock around each read or write. The setXxxParams
 * methods gather values from BravotraSettings, MFXUtils, BravoTraReport, the location service and
 * the GDPR classes, and store them as strings under the key constants. toQuery turns a map of such
 * values into a URL query string. If no preferences file is open, getters return their default and
 * setters do nothing.
 */
package com.bravotra.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.bravotra.android.core.gdpr.GDPRConsentString;
import com.bravotra.android.core.gdpr.GDPRParams;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.services.BravoTraLocationService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MFXStorage {

    private static final String PREFS_NAME = "MFX_Storage";

    /**
     * Parameter names used as preference keys; because the accessors lowercase every key,
     * DEBUG_REQUEST_URL is stored as debugrequesturl, and two names that differ only in case share
     * one entry.
     */
    public static final String O_ANDADVID = "o_andadvid";
    public static final String DEV_DNT = "dev_dnt";
    public static final String C_MRAID = "c_mraid";
    public static final String RT = "rt";
    public static final String SUB_BUNDLE_ID = "sub_bundle_id";
    public static final String C_CUSTOM_EVENTS = "c_customevents";
    public static final String U = "u";
    public static final String AUDIENCE_ENABLED = "f_audience_reporting_enabled";
    public static final String VERSION = "v";
    public static final String R_RESP = "r_resp";
    public static final String HEIGHT = "adspace_height";
    public static final String WIDTH = "adspace_width";
    public static final String INVENTORY_HASH = "s";
    public static final String GDPR = "gdpr";
    public static final String GDPR_CONSENT = "gdpr_consent";
    public static final String COPPA = "coppa";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ADAPTER_LATITUDE = "adapter_latitude";
    public static final String ADAPTER_LONGITUDE = "adapter_longitude";
    public static final String KEY_SUBJECT_TO_COPPA = "key_subject_to_coppa";
    public static final String IMP_SECURE = "imp_secure";
    public static final String R_FLOOR="r_floor";
    public static final String ADSPACE_STRICT = "adspace_strict";
    public static final String DEV_LMT = "dev_lmt";
    public static final String DEV_JS = "dev_js";
    public static final String S_SUBID = "s_subid";
    public static final String SUB_NAME = "sub_name";
    public static final String SUB_DOMAIN = "sub_domain";
    public static final String SUB_STOREURL = "sub_storeurl";

    public static final String R_TYPE = "r_type";
    public static final String V_REWARDED = "v_rewarded";
    public static final String DEBUG_REQUEST_URL = "debugRequestURL";
    public static final String DEBUG_WATERFALL = "debugWaterfall";
    public static final String DEBUG_VIDEO_REQUEST_URL = "debugVideoRequestURL";

    public static final String DEMO_AGE = "demo_age";
    public static final String DEMO_GENDER = "demo_gender";
    public static final String DEMO_KEYWORDS = "demo_keywords";


    /**
     * Returns defValue without taking the lock when no preferences file is open; otherwise it
     * reads under the lock so it does not interleave with the locked writers below.
     */
    public String getPrefString(String key, String defValue)
    {
        if(instance==null || instance.mPrefs==null)
            return defValue;

        String res;
        ControllerEngine.aquirePrefsLock();
        res = mPrefs.getString(key.toLowerCase(), defValue);
        ControllerEngine.releasePrefsLock();
        return res;
    }

    /**
     * apply() queues the disk write and returns at once, so the new value is visible to readers of
     * this SharedPreferences right away but may not be on disk yet.
     */
    public void setPrefString(String key, String value)
    {
        ControllerEngine.aquirePrefsLock();
        if(instance!=null && instance.mPrefs!=null)
        {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(key.toLowerCase(), value);
            editor.apply();
        }

        ControllerEngine.releasePrefsLock();
    }

    /**
     * Removing a key that is absent changes nothing; the next get returns the caller's default.
     */
    public void deletePrefString(String key)
    {
        ControllerEngine.aquirePrefsLock();
        if(instance!=null && instance.mPrefs!=null)
        {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.remove(key.toLowerCase());
            editor.apply();
        }
        ControllerEngine.releasePrefsLock();
    }

    /**
     * Follows the same lock and default rules as getPrefString, for entries stored as long.
     */
    public long getPrefLong(String key, long defValue)
    {
        if(instance==null || instance.mPrefs==null)
            return defValue;

        long res;
        ControllerEngine.aquirePrefsLock();
        res = mPrefs.getLong(key.toLowerCase(), defValue);
        ControllerEngine.releasePrefsLock();
        return res;
    }

    public void setPrefLong(String key, long value)
    {
        ControllerEngine.aquirePrefsLock();
        if(instance!=null && instance.mPrefs!=null)
        {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putLong(key.toLowerCase(), value);
            editor.apply();
        }
        ControllerEngine.releasePrefsLock();
    }

    public void deletePrefLong(String key)
    {
        ControllerEngine.aquirePrefsLock();
        if(instance!=null && instance.mPrefs!=null)
        {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.remove(key.toLowerCase());
            editor.apply();
        }
        ControllerEngine.releasePrefsLock();
    }

    /**
     * Doubles are kept as floats, so only about seven significant digits survive. Near 51 a float
     * steps by about 0.0000038, so a latitude such as 51.1234567 comes back only close to what was
     * saved.
     */
    public double getPrefDouble(String key, double defValue)
    {
        if(instance==null || instance.mPrefs==null)
            return defValue;

        double res; // we don't have double, so save it as float
        ControllerEngine.aquirePrefsLock();
        // The default is narrowed to float as well, so a default that a float cannot hold exactly
        // also comes back slightly changed.
        res = mPrefs.getFloat(key.toLowerCase(), (float)defValue);
        ControllerEngine.releasePrefsLock();
        return res;
    }

    /**
     * Precision is lost here; getPrefDouble widens the float back to double but cannot restore the
     * dropped digits.
     */
    public void setPrefDouble(String key, double value)
    {
        ControllerEngine.aquirePrefsLock();
        if(instance!=null && instance.mPrefs!=null)
        {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putFloat(key.toLowerCase(), (float) value);
            editor.apply();
        }
        ControllerEngine.releasePrefsLock();
    }

    public void deletePrefDouble(String key)
    {
        ControllerEngine.aquirePrefsLock();
        if(instance!=null && instance.mPrefs!=null)
        {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.remove(key.toLowerCase());
            editor.apply();
        }
        ControllerEngine.releasePrefsLock();
    }


    /**
     * When the key holds a string instead of an int, the string is parsed: a stored "42" returns
     * 42, while "", "4.2" or "abc" return defValue.
     */
    public int getPrefInt(String key, int defValue)
    {
        if(instance==null || instance.mPrefs==null)
            return defValue;

        int res;
        ControllerEngine.aquirePrefsLock();
        // Preset so that every failing path below ends with defValue.
        res = defValue;
        try
        {
            res = mPrefs.getInt(key.toLowerCase(), defValue);
        }
        catch(ClassCastException e1)
        {
            try
            {
                // Reached only when the entry is not an int. If it is not a string either, for
                // example a long or a boolean, getString throws again and the outer catch gives
                // defValue.
                String strVal = mPrefs.getString(key.toLowerCase(), "");
                if(strVal!=null && strVal.length()>0)
                {
                    try {
                        res = Integer.valueOf(strVal);
                    } catch (NumberFormatException nfe) {
                        res = defValue;
                    }
                }
            }
            catch(ClassCastException e2)
            {
                res = defValue;
            }

        }
        // Each ClassCastException and NumberFormatException above is caught, so every path reaches
        // this release.
        ControllerEngine.releasePrefsLock();
        return res;
    }

    public void setPrefInt(String key, int value)
    {
        ControllerEngine.aquirePrefsLock();
        if(instance!=null && instance.mPrefs!=null)
        {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt(key.toLowerCase(), value);
            editor.apply();
        }
        ControllerEngine.releasePrefsLock();
    }

    public void deletePrefInt(String key)
    {
        ControllerEngine.aquirePrefsLock();
        if(instance!=null && instance.mPrefs!=null)
        {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.remove(key.toLowerCase());
            editor.apply();
        }
        ControllerEngine.releasePrefsLock();
    }

    public boolean getPrefBool(String key, boolean defValue)
    {
        if(instance==null || instance.mPrefs==null)
            return defValue;

        boolean res;
        ControllerEngine.aquirePrefsLock();
        res = mPrefs.getBoolean(key.toLowerCase(), defValue);
        ControllerEngine.releasePrefsLock();
        return res;
    }

    public void setPrefBool(String key, boolean value)
    {
        ControllerEngine.aquirePrefsLock();
        if(instance!=null && instance.mPrefs!=null)
        {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(key.toLowerCase(), value);
            editor.apply();
        }
        ControllerEngine.releasePrefsLock();
    }

    public void deletePrefBool(String key)
    {
        if(instance!=null && instance.mPrefs!=null)
        {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.remove(key.toLowerCase());
            editor.apply();
        }
    }


    private MFXStorage()
    {

    }

    /**
     * sharedInstance sets this only while it is null and never replaces it, so all methods read
     * and write the same file.
     */
    private SharedPreferences mPrefs;
    /**
     * The only instance there is; the constructor is private, so sharedInstance is the one way to
     * get it.
     */
    private static MFXStorage instance = null;

    /**
     * Creates the singleton on first call. Only the first context that finds mPrefs unset is used
     * to open the private preferences file; later contexts are ignored.
     */
    public static MFXStorage sharedInstance(Context ctx)
    {

        if(instance==null)
            instance = new MFXStorage();

        if(instance.mPrefs==null)
        {
            instance.mPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }

        return instance;

    }


    /**
     * Writes the request parameters that are the same for every ad type. Every value is stored as
     * a string, flags included as "1" or "0", so they are read with getPrefString; getPrefInt
     * would also parse them through its string fallback.
     */
    public void setBasicParams(Context context, String adapterName)
    {
        String dev_dnt = BravotraSettings.getInstance(context).get_doNotTrack() ? "1" : "0";
        // COPPA is copied from the flag stored under KEY_SUBJECT_TO_COPPA and defaults to "0" when
        // that flag was never set.
        String coppa = getPrefString(MFXStorage.KEY_SUBJECT_TO_COPPA, "0");

        setPrefString(MFXStorage.DEV_DNT, dev_dnt);
        setPrefString(MFXStorage.COPPA, coppa);
        setPrefString(MFXStorage.C_MRAID,"2");
        setPrefString(MFXStorage.RT,"android_app");
        setPrefString(MFXStorage.SUB_BUNDLE_ID, MFXUtils.getBundleId(context));
        setPrefString(MFXStorage.C_CUSTOM_EVENTS, "1");

        // The SDK number joined to the adapter name: an adapterName of abc gives 4.0.12_abc.
        String versionName = "4.0.12_" + adapterName;
        setPrefString(MFXStorage.VERSION, versionName);

        setPrefString(MFXStorage.R_RESP,"json");

        // The advertising ID is written on the true branch and removed on the false branch, so an
        // earlier ID does not stay behind when private info may not be sent.
        if (canWeSendPrivateInfo(context)) {
            String andAdId = BravotraSettings.getInstance(context).get_oAndadvid();
            setPrefString(MFXStorage.O_ANDADVID, andAdId);
        }
        else {
            deletePrefString(MFXStorage.O_ANDADVID);
        }

        String ua = BravoTraReport.getUserAgent(context);
        setPrefString(MFXStorage.U, ua);

        // AUDIENCE_ENABLED is only ever set to "1" here; when permissions are missing this method
        // leaves an earlier "1" in place.
        boolean hasPerms = MFXUtils.hasPermissions(context);
        if (hasPerms)
        {
            setPrefString(MFXStorage.AUDIENCE_ENABLED, "1");
        }
    }

    /**
     * Stores the ad size as decimal strings, so 320 and 50 become "320" and "50", and stores the
     * inventory hash as given.
     */
    public void setBannerParams(int width, int height, String invh)
    {
        //bannerSize
        setPrefString(MFXStorage.WIDTH, ""+width);
        setPrefString(MFXStorage.HEIGHT, ""+height);
        setPrefString(MFXStorage.INVENTORY_HASH , invh);
    }

    public void setInterstitialParams(int width, int height, String invh, boolean isRewarded, String callbackServer)
    {
        setBannerParams(width, height, invh);
        // Sets the rewarded flag on every interstitial setup; the callback server goes to the video tag, not the request.
        setPrefString(MFXStorage.V_REWARDED, isRewarded ? "1" : "0");
    }

    /**
     * Picks coordinates in priority order: values supplied by an adapter first, then the location
     * service. Both are written as US-locale strings.
     */
    public void setLocationParams(Context context)
    {
        // only if we can send private info
        if (canWeSendPrivateInfo(context)==false) {
            deletePrefString(MFXStorage.LATITUDE);
            deletePrefString(MFXStorage.LONGITUDE);
            deletePrefString(MFXStorage.ADAPTER_LATITUDE);
            deletePrefString(MFXStorage.ADAPTER_LONGITUDE);
            return;
        }

        // Adapter coordinates come back through the float store, so they carry float precision.
        double lat = getPrefDouble(MFXStorage.ADAPTER_LATITUDE, 0.0d);
        double lon = getPrefDouble(MFXStorage.ADAPTER_LONGITUDE, 0.0d);
        // Both values must be non-zero. A coordinate of exactly 0.0, on the equator or the prime
        // meridian, counts as unset and falls through to the location service.
        if (lat!=0.0d && lon != 0.0d)
        {
            // %f gives six decimals (51.5 becomes "51.500000"), always with a decimal point.
            setPrefString(MFXStorage.LATITUDE, String.format(Locale.US, "%f", lat));
            setPrefString(MFXStorage.LONGITUDE, String.format(Locale.US, "%f", lon));
            return;
        }

        // otherwise location from service
        try {
            // Any Throwable from the service is swallowed, and coordinates written by an earlier
            // call are then left as they were.
            BravoTraLocationService service = BravoTraLocationService.getInstance();
            Location loc = service.getLocation(context);
            // A null location clears the stored coordinates so that an old position is not sent.
            if (loc != null) {
                setPrefString(MFXStorage.LATITUDE, String.format(Locale.US, "%f", loc.getLatitude()));
                setPrefString(MFXStorage.LONGITUDE, String.format(Locale.US, "%f", loc.getLongitude()));
            }
            else {
                deletePrefString(MFXStorage.LATITUDE);
                deletePrefString(MFXStorage.LONGITUDE);
            }
        } catch (Throwable ignore) { }
    }

    /**
     * Writes nothing when isSubjectToGDPR returns null, which leaves GDPR and consent values from
     * earlier calls in place.
     */
    public void setGDPRParams(Context context)
    {
        String subjectToGDPR = GDPRParams.isSubjectToGDPR(context);
        if (subjectToGDPR != null)
        {
            setPrefString(MFXStorage.GDPR, subjectToGDPR);

            // and a string only if subjectToGDPR is relevant
            GDPRConsentString consentString = new GDPRConsentString(context);
            setPrefString(MFXStorage.GDPR_CONSENT, consentString.toString());
        }
    }






    /***
     * Checks if we have permissions to send private information at all.
     * @return true if we can send private information
     */
    public boolean canWeSendPrivateInfo(Context context) {
        // Returns true for every context, so setBasicParams stores the advertising ID and
        // setLocationParams goes on to set coordinates.
        return true;
    }




    /**
     * Joins key=value pairs with '&' and skips entries whose value is null. Only values are
     * URL-encoded, not keys, and the pairs follow HashMap iteration order rather than insertion
     * order. For {a="x y"} the result is "a=x+y"; an empty map, or one holding only null values,
     * gives "".
     */
    public static String toQuery(HashMap<String, String> params) {
        List<String> kvs = new ArrayList<>();
        for (Iterator<String> iter = params.keySet().iterator(); iter.hasNext(); ) {
            String key = iter.next();
            String value = params.get(key);
            if (value == null) {
                continue;
            }
            // Every Java platform must support UTF-8, so the exception branch is not expected to
            // run.
            try {
                kvs.add(String.format("%s=%s", key, URLEncoder.encode(value, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                // Do nothing
            }
        }

        StringBuffer buf = new StringBuffer();
        for (String kv : kvs) {
            buf.append(kv + "&");
        }

        String url = buf.toString();
        // Drops the trailing '&'. The length check keeps an empty result from making substring
        // throw.
        if (url.length() >= 1)
            url = url.substring(0, url.length() - 1);

        return url;
    }

}

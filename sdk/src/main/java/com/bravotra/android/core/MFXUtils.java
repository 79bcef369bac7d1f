/*
 * Static helpers shared by the SDK core. They read app and package identity, check permissions and
 * connectivity, and read JSON leniently so that missing keys yield defaults. getCPM extracts a
 * price from a nested ad response, using validateName to match keys in any of three casings. Other
 * helpers read an asset file only when MFXStorage holds a flag for it, report crashes through
 * reflection, turn Volley errors into text and parse a fixed sample publication. Apart from that
 * MFXStorage flag they share no state.
 */
package com.bravotra.android.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;

import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MFXUtils {
    /**
     * Returns the literal text "null", not a null reference, when ctx is null.
     */
    public static String getAppID(Context ctx) {

        if(ctx==null)
            return "null";

        return ctx.getPackageName();
    }

    /**
     * Returns true only when both Wi-Fi permissions are granted and at least one of coarse or fine
     * location is; an exception during the checks gives false.
     */
    public static boolean hasPermissions(Context context) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                return true;
            } else {
                return false;
            }
        }
        catch(Exception e) {
            DLog.d("hasPermissions", "error checking for permissions");
        }
        return false;
    }


    /**
     * Like getAppID, but returns an empty string when the package name cannot be read. A null
     * context, for example, throws a NullPointerException that the Throwable catch absorbs.
     */
    public static String getBundleId(Context context) {
        String bundle_id="";
        try {
            bundle_id = context.getPackageName();
        }catch (Throwable e){
            DLog.d("BravotraSDK","bundle error");
        }
        return bundle_id;
    }

    /***
     * Returns CPM from abstracted response
     * @param response - response as JSONObject
     * @return price or null if does not exist
     */




    public static Double getCPM(JSONObject response) {

        if (response == null)
            return null;

        // Searches four places and returns the first non-negative value: top-level cpm, then
        // ad.request.cpmPrice, then ad.headers.X-Pricing-CPM, then top-level
        // headers.X-Pricing-CPM. -1 marks a missing value, so a negative price counts as missing
        // while 0 is returned.
        double cpm = response.optDouble(validateName(response, "cpm"), -1);
        if (cpm >= 0)
            return cpm;

        // For {"ad":{"request":{"CPMPRICE":2.5}}} the top-level lookup misses, validateName maps
        // cpmPrice to CPMPRICE, and 2.5 is returned.
        JSONObject ad = response.optJSONObject(validateName(response, "ad"));
        JSONObject request = ad != null ? ad.optJSONObject(validateName(ad, "request")) : null;
        cpm = request != null ? request.optDouble(validateName(request, "cpmPrice"), -1) : -1;
        if (cpm >= 0)
            return cpm;


        // Reuses the ad object found above, so a response without ad skips both this step and the
        // request step.
        JSONObject headers = ad != null ? ad.optJSONObject(validateName(ad, "headers")) : null;
        cpm = headers != null ? headers.optDouble(validateName(headers, "X-Pricing-CPM"), -1) : -1;
        if (cpm >= 0)
            return cpm;



        headers = response.optJSONObject(validateName(response, "headers"));
        cpm = headers != null ? headers.optDouble(validateName(headers, "X-Pricing-CPM"), -1) : -1;
        if (cpm >= 0)
            return cpm;


        return null;

    }

    /**
     * Tries the name as given, then in all lowercase, then in all uppercase, and returns the first
     * one present in dict. A mixed-case variant such as X-Pricing-Cpm is not matched; the input
     * then comes back unchanged, so the caller's opt lookup misses and yields its default.
     */
    public static String validateName(JSONObject dict, String in_name)
    {
        String name=in_name;

        if(dict.has(name))
            return name;

        name=in_name.toLowerCase();
        if(dict.has(name))
            return name;

        name=in_name.toUpperCase();

        if(dict.has(name))
            return name;

        return in_name;
    }


    /**
     * The getXxxFromDict helpers turn a missing key, or a value of the wrong type, into a default:
     * "" here, null for objects and arrays, 0 for ints and false for booleans. A stored 0 or false
     * therefore looks the same as a missing key.
     */
    public static String getStringFromDict(JSONObject dict, String name)
    {
        String res;
        try {
            res = dict.getString(name);
        }
        catch(JSONException e)
        {
            res = "";
        }

        return res;
    }

    public static JSONObject getDictFromDict(JSONObject dict, String name)
    {
        JSONObject res;
        try {
            res = dict.getJSONObject(name);
        }
        catch(JSONException e)
        {
            res = null;
        }

        return res;
    }

    public static JSONArray getArrayFromDict(JSONObject dict, String name)
    {
        JSONArray res;
        try {
            res = dict.getJSONArray(name);
        }
        catch(JSONException e)
        {
            res = null;
        }

        return res;
    }

    public static int getIntFromDict(JSONObject dict, String name)
    {
        int res;
        try {
            res = dict.getInt(name);
        }
        catch(JSONException e)
        {
            res = 0;
        }

        return res;
    }

    public static boolean getBoolFromDict(JSONObject dict, String name)
    {
        boolean res;
        try {
            res = dict.getBoolean(name);
        }
        catch(JSONException e) {
            res = false;
        }

        return res;
    }


    /**
     * Checks Wi-Fi first and then mobile data, and counts a network that is still connecting as
     * connected. Any exception, including one caused by a null NetworkInfo, yields false.
     */
    public static boolean isConnected(Context ctx) {

        try
        {
            if(ctx==null)
                return false;

            boolean connected = false;

            ConnectivityManager connMgr =
                    (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

            if(connMgr==null)
                return false;

            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (wifi.isConnectedOrConnecting ()) {
                connected = true;
            } else if (mobile.isConnectedOrConnecting ())  {
                connected = true;
            } else {
                connected = false;
            }

            return connected;
        }
        catch(Exception e){
            return false;
        }
    }


    /**
     * Returns null unless the boolean preference ReadLocalJS, stored by MFXStorage as readlocaljs,
     * is true. It also returns null when the asset cannot be opened or read.
     */
    public static String readFileContentFromAssetsFolder(Context ctx, String filename)
    {
        if(MFXStorage.sharedInstance(ctx).getPrefBool("ReadLocalJS", false)==false)
            return null;

        AssetManager mgr = ctx.getAssets();

        try {

            InputStream in = mgr.open(filename, AssetManager.ACCESS_BUFFER);
            String sHTML = StreamToString(in);
            in.close();
            return sHTML;
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Decodes the stream as UTF-8 in 1024-char chunks until read returns -1. A null stream gives
     * "" instead of an exception, and the caller is left to close the stream.
     */
    private static String StreamToString(InputStream in) throws IOException {

        if(in == null) {
            return "";
        }
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        Reader reader = new BufferedReader(
                new InputStreamReader(in, "UTF-8"));
        int n;
        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }

        return writer.toString();
    }

    /**
     * Calls com.bravotra.android.BravotraSDK by reflection, so the core holds no compile-time
     * reference to it. If the class or method is absent or the call throws, the report is dropped
     * silently.
     */
    public static void call_onBannerFailed(Context context, String msg)
    {
        String className = "BravotraSDK";
        String packageName = "com.bravotra.android";
        String staticMethodName = "ReportBannerCrash";

        // These parameter types select the overload that takes one String, and the values array
        // must match it in count and order.
        Class<?>[] formalParameters = new Class<?>[] {
                String.class
        };
        Object[] effectiveParameters = new Object[] {
                msg
        };

        //Invoking the method
        try
        {
            Class<?> clazz = Class.forName(packageName+"."+className);
            Method    method = clazz.getMethod(staticMethodName, formalParameters);
            // The receiver is null because the target method is static.
            method.invoke(null, effectiveParameters);
        } catch (Exception e) {}
    }

    /**
     * Makes the same reflective call as call_onBannerFailed, aimed at the static method
     * ReportInterstitialCrash(String).
     */
    public static void call_onInterstitialFailed(Context context, String msg)
    {
        String className = "BravotraSDK";
        String packageName = "com.bravotra.android";
        String staticMethodName = "ReportInterstitialCrash";

        Class<?>[] formalParameters = new Class<?>[] {
                String.class
        };
        Object[] effectiveParameters = new Object[] {
                msg
        };

        //Invoking the method
        try
        {
            Class<?> clazz = Class.forName(packageName+"."+className);
            Method    method = clazz.getMethod(staticMethodName, formalParameters);
            method.invoke(null, effectiveParameters);
        } catch (Exception e) {}

    }

    /**
     * Makes the same reflective call, aimed at the static method ReportBativeCrash(String); the
     * lookup uses exactly that name.
     */
    public static void call_onNativeFailed(Context context, String msg)
    {
        String className = "BravotraSDK";
        String packageName = "com.bravotra.android";
        String staticMethodName = "ReportBativeCrash";

        Class<?>[] formalParameters = new Class<?>[] {
                String.class
        };
        Object[] effectiveParameters = new Object[] {
                msg
        };

        //Invoking the method
        try
        {
            Class<?> clazz = Class.forName(packageName+"."+className);
            Method    method = clazz.getMethod(staticMethodName, formalParameters);
            method.invoke(null, effectiveParameters);
        } catch (Exception e) {}

    }


    /**
     * Maps three Volley error classes to fixed messages by comparing Class.toString(), which has
     * the form "class " plus the full name. Only those exact classes match, and subclasses fall
     * through. A network response with status code 0 gives a format message; anything else returns
     * getMessage(), which can be null.
     */
    public static String TranslateVolleyError(VolleyError error) {
        if (error == null)
            return "Unknown volley error(1)";

        String szClass = error.getClass().toString();
        if (szClass.equalsIgnoreCase("class com.android.volley.NoConnectionError"))
            return "There seems to be a problem with your internet connection";
        if (szClass.equalsIgnoreCase("class com.android.volley.TimeoutError"))
            return "Request timed out";
        if (szClass.equalsIgnoreCase("class com.android.volley.ParseError"))
            return "Error parsing response";

        if (error.networkResponse != null && error.networkResponse.statusCode == 0) {
            return "Bad response format";
        }

        // at the end we return whatever we can
        return error.getMessage();
    }






    /**
     * Fixed sample publication record in JSON. It has an inventory-hash placeholder, a banner
     * waterfall with one entry, an empty interstitial list, and feature, video and kill settings.
     */
    private static String fakePub1 =
            "  {\n" +
                    "    \"_id\": \"5d513eb32d888c14fe7570fd\",\n" +
                    "    \"invh\": \"YOUR_INVENTORY_HASH\",\n" +
                    "    \"publisher_id\": 0,\n" +
                    "    \"device\": \"android\",\n" +
                    "    \"app_identifier\": \"com.bravotra.mfxsdkcore.MFXTester\",\n" +
                    "    \"createdAt\": \"2019-08-12T10:25:55.609Z\",\n" +
                    "    \"updatedAt\": \"2019-08-12T10:25:55.609Z\",\n" +
                    "    \"sdk\": {\n" +
                    "      \"platform\": \"\",\n" +
                    "      \"version\": \"\"\n" +
                    "    },\n" +
                    "    \"waterfall\": {\n" +
                    "      \"interstitial\": [\n" +
                    "        \n" +
                    "      ],\n" +
                    "      \"banner\": [\n" +
                    "        \"html\"\n" +
                    "      ]\n" +
                    "    },\n" +
                    "    \"features\": {\n" +
                    "      \"reporting\": false,\n" +
                    "      \"monitoring\": false,\n" +
                    "      \"backgroundColor\": \"#ffffff\",\n" +
                    "      \"override\": false,\n" +
                    "      \"openInExternal\": true\n" +
                    "    },\n" +
                    "    \"videoSettings\": {\n" +
                    "      \"muted\": false,\n" +
                    "      \"skip\": true,\n" +
                    "      \"skipAfter\": null,\n" +
                    "      \"skipIfDurationIsGreater\": null,\n" +
                    "      \"minDuration\": null,\n" +
                    "      \"maxDuration\": null\n" +
                    "    },\n" +
                    "    \"override\": null,\n" +
                    "    \"glispa\": {\n" +
                    "      \"pub_id\": null,\n" +
                    "      \"placement\": null\n" +
                    "    },\n" +
                    "    \"kill\": false\n" +
                    "  },\n";


    /**
     * Parses the sample on every call, so each caller gets its own JSONObject and may change it
     * freely; returns null if parsing fails.
     */
    public static JSONObject getFake1Pub()
    {
        JSONObject res;
        try {
            res = new JSONObject(fakePub1);
        }
        catch(JSONException e)
        {
            res = null;
        }

        return res;
    }

}

// Stand-in for DU's SDK entry: the user's consent, and the config whose placement ids the SDK's
// banners may load, e.g. {"pids": [1001]}.
package com.duapps.ad.base;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class DuAdNetwork {
    private static final Set<Integer> pids = new HashSet<>();
    private static boolean consent;

    public static void setConsentStatus(Context context, boolean consent) {
        DuAdNetwork.consent = consent;
    }

    public static boolean getConsentStatus(Context context) {
        return consent;
    }

    public static void init(Context context, String config) {
        try {
            JSONArray ids = new JSONObject(config).getJSONArray("pids");
            for (int i = 0; i < ids.length(); i++) {
                pids.add(ids.getInt(i));
            }
        } catch (JSONException e) {
            Log.e("DuAdNetwork", "bad config: " + e.getMessage());
        }
    }

    /** For the SDK's banners: whether the config has this placement id. */
    public static boolean isConfigured(int pid) {
        return pids.contains(pid);
    }
}

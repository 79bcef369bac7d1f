/*
 * Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier), which the
 * SDK looks up by reflection to read the device's advertising id and limit-ad-tracking setting.
 * The id is a random UUID made once per app and kept in a preferences file of its own; the
 * limit-ad-tracking flag is the device setting Settings.Secure "limit_ad_tracking" (1 = limited).
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final String PREFS_FILE = "adid_settings";
    private static final String KEY_ADID = "adid_key";
    private static final String LIMIT_AD_TRACKING = "limit_ad_tracking";

    public static Info getAdvertisingIdInfo(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String id;
        synchronized (AdvertisingIdClient.class) {
            SharedPreferences prefs = app.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            id = prefs.getString(KEY_ADID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_ADID, id).commit();
            }
        }
        boolean limited = Settings.Secure.getInt(app.getContentResolver(), LIMIT_AD_TRACKING, 0) == 1;
        return new Info(id, limited);
    }

    public static final class Info {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        public Info(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }

        @Override
        public String toString() {
            return "{" + advertisingId + "}" + limitAdTrackingEnabled;
        }
    }
}

/*
 * Checks the request parameters MFXStorage writes into its preferences. Basic parameters follow
 * the advertising id and the limit-ad-tracking setting, and interstitial parameters record the
 * size and the rewarded flag. GDPR values come from the IAB keys in the default shared
 * preferences. Location values come from the permission and the last GPS fix or from adapter
 * coordinates, always written with a decimal point.
 */
package com.bravotra.android;

import static com.bravotra.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;


import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.MFXStorage;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RequestParamsTest {
    final Application ctx = RuntimeEnvironment.getApplication();
    MFXStorage storage;

    @Before
    public void setUp() throws Exception {
        freshSdk();
        storage = MFXStorage.sharedInstance(ctx);
    }

    void refreshAdvertisingId() throws Exception {
        final boolean[] done = {false};
        // Passing true asks for a fresh id, and the test waits for the callback so that later
        // calls see the new value.
        BravotraSettings.getInstance(ctx).getAdvertisingId(ctx, true, (id, dnt) -> done[0] = true);
        waitFor("advertising id", () -> done[0]);
    }

    @Test
    public void basicAndInterstitialParamsFollowTheAdvertisingIdSettings() throws Exception {
        refreshAdvertisingId();
        storage.setBasicParams(ctx, "admob");
        // The version is stored with "_" and the argument given to setBasicParams appended.
        assertEquals("4.0.12_admob", storage.getPrefString(MFXStorage.VERSION, null));
        assertEquals("0", storage.getPrefString(MFXStorage.DEV_DNT, null));
        // With tracking allowed the id is stored in full, 36 characters, the length of a
        // hyphenated UUID.
        assertEquals(36, storage.getPrefString(MFXStorage.O_ANDADVID, "").length());

        // Turning on limit_ad_tracking sets DNT to "1" and empties the stored id once the id is
        // refreshed.
        Settings.Secure.putInt(ctx.getContentResolver(), "limit_ad_tracking", 1);
        refreshAdvertisingId();
        storage.setBasicParams(ctx, "core");
        assertEquals("1", storage.getPrefString(MFXStorage.DEV_DNT, null));
        assertEquals("", storage.getPrefString(MFXStorage.O_ANDADVID, null));

        // A rewarded interstitial stores V_REWARDED "1" and the 480 height as an int.
        storage.setInterstitialParams(320, 480, INTERSTITIAL_INVH, true, "https://callback.example/");
        assertEquals("1", storage.getPrefString(MFXStorage.V_REWARDED, null));
        assertEquals(480, storage.getPrefInt(MFXStorage.HEIGHT, 0));
        storage.setInterstitialParams(320, 480, INTERSTITIAL_INVH, false, null);
        assertEquals("0", storage.getPrefString(MFXStorage.V_REWARDED, null));
    }

    @Test
    public void consentAndLocationParams() {
        storage.setGDPRParams(ctx);
        // With no IAB keys set, GDPR stays unset rather than becoming "0".
        assertNull(storage.getPrefString(MFXStorage.GDPR, null));
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("IABConsent_SubjectToGDPR", "1").putString("IABConsent_ConsentString", "BOconsent").commit();
        storage.setGDPRParams(ctx);
        assertEquals("1", storage.getPrefString(MFXStorage.GDPR, null));
        assertEquals("BOconsent", storage.getPrefString(MFXStorage.GDPR_CONSENT, null));

        storage.setPrefString(MFXStorage.LATITUDE, "1.0");
        storage.setLocationParams(ctx);
        // Without location permission and without a fix, a previously stored latitude is removed.
        assertNull("no permission, no fix: stale coordinates go", storage.getPrefString(MFXStorage.LATITUDE, null));

        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.25);
        fix.setLongitude(16.5);
        fix.setTime(1000);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Locale before = Locale.getDefault();
        // German formatting uses a comma as the decimal separator, so this checks that coordinates
        // keep a point with six decimals; finally restores the default for other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            storage.setLocationParams(ctx);
            assertEquals("a decimal point in any locale", "48.250000", storage.getPrefString(MFXStorage.LATITUDE, null));

            // Adapter coordinates take precedence over the GPS fix, so 51.5 replaces 48.25.
            storage.setPrefDouble(MFXStorage.ADAPTER_LATITUDE, 51.5);
            storage.setPrefDouble(MFXStorage.ADAPTER_LONGITUDE, -0.25);
            storage.setLocationParams(ctx);
            assertEquals("51.500000", storage.getPrefString(MFXStorage.LATITUDE, null));
            assertEquals("-0.250000", storage.getPrefString(MFXStorage.LONGITUDE, null));
        } finally {
            Locale.setDefault(before);
        }
    }
}

/*
 * Hands out one shared instance. Its getLocation checks the location permissions, then picks the
 * freshest cached fix among the enabled providers, without requesting a new fix.
 */
package com.bravotra.android.core.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

/**
 * The device's last known location, for the ad request.
 */
public class BravoTraLocationService {
    private static BravoTraLocationService instance;

    public static synchronized BravoTraLocationService getInstance() {
        if (instance == null) {
            instance = new BravoTraLocationService();
        }
        return instance;
    }

    /**
     * @return the newest last known location of any provider, or null without a location
     * permission or a fix
     */
    @SuppressWarnings("MissingPermission")
    public Location getLocation(Context ctx) {
        // Either the fine or the coarse permission is enough; null is returned only when both are
        // missing.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location best = null;
        // getProviders(true) lists only enabled providers; a provider with no cached fix returns
        // null and is skipped.
        for (String provider : lm.getProviders(true)) {
            Location loc = lm.getLastKnownLocation(provider);
            // The newer fix wins by its timestamp; on equal times, the provider seen first is
            // kept.
            if (loc != null && (best == null || loc.getTime() > best.getTime())) {
                best = loc;
            }
        }
        return best;
    }
}

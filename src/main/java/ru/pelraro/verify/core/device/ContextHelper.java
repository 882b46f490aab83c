/*
 * Returns the newest last-known fix across the enabled location providers, or null when there is
 * no location service, no provider has a fix or the permission is missing.
 */
package ru.pelraro.verify.core.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Last known location of the device, from any provider that has one; null without permission.
 */
public class ContextHelper implements LocationProvider {

    private final Context context;

    public ContextHelper(Context context) {
        this.context = context;
    }

    @Override
    public Location getLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            // getProviders(true) lists only enabled providers; their cached fixes are compared by
            // time, so the most recent one is kept.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // A missing location permission surfaces here as a SecurityException and yields null,
            // even if an earlier provider already gave a fix.
            return null;
        }
        return best;
    }
}

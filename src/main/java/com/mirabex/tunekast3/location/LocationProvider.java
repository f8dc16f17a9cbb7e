/*
 * Wraps the system LocationManager to answer three questions. It reports whether GPS or network
 * location is switched on and picks the most recent cached fix across the enabled providers. It
 * can also send the user to the location settings screen when nothing is on. Nothing here requests
 * fresh updates; it only reads what the system already has.
 */
package com.mirabex.tunekast3.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.inject.Inject;

public class LocationProvider {
    private final Context context;
    private final LocationManager locationManager;

    @Inject
    public LocationProvider(Context context) {
        this.context = context;
        // Taken from the application context so that the manager outlives any single activity. The
        // context given is still kept, because startActivity is called on it.
        this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isAnyLocationProviderEnabled() {
        // Only these two providers count; a passive or other provider being enabled does not make
        // this true.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** The newest last-known fix of all providers, or null when there is none. */
    public LocationPair getLastestLocationPair() {
        Location latest = null;
        // The true argument lists only the enabled providers, so a switched-off provider's stale
        // fix is never considered.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // The comparison is strictly newer by fix time, so on a tie the provider listed first
            // keeps its fix.
            if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                latest = location;
            }
        }
        return latest == null ? null : new LocationPair(latest.getLatitude(), latest.getLongitude());
    }

    /** Opens the location settings; false when nothing can take that intent. */
    public boolean launchGPSOptions() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Without this check, startActivity would throw ActivityNotFoundException on a device that
        // has no settings screen for this action.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }
}

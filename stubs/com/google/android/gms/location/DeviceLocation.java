// Stand-in for Google Play services' location and geofencing (the device's Google services; their
// client library needs the Play services app, which no host here has): called members only.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/** The device's location, as Android's LocationManager knows it. */
class DeviceLocation {

    /** As Play services does, refuses an app that lacks the fine location permission. */
    static LocationManager manager(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION permission to request location.");
        }
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest location any provider knows. */
    static Location last(LocationManager manager) {
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            final Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** A listener of the device's locations that ignores the providers' state changes. */
    abstract static class Listener implements android.location.LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /** Hears every location a provider of the device reports (the passive one repeats them), on the main thread. */
    static void listen(LocationManager manager, android.location.LocationListener listener) {
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, 0, 0f, listener, Looper.getMainLooper());
            }
        }
    }
}

/*
 * Checks once whether the Play Services fused location class is on the classpath, and caches the
 * answer in a static Boolean for later calls.
 */
package com.obvefen.core.geofence;

import android.util.Log;

public class LocationHelper {
    public static final String TAG = "ObveFen.Location";

    private static final String GOOGLE_PLAY_SERVICES_LOCATION_CLASS = "com.google.android.gms.location.FusedLocationProviderApi";

    /**
     * Null means not yet checked; after the first call it holds true or false.
     */
    private static Boolean isGpsLocationAvailable = null;

    public static boolean isGpsLocationAvailable() {
        if (isGpsLocationAvailable != null) {
            return isGpsLocationAvailable;
        } else {
            try {
                Class.forName(GOOGLE_PLAY_SERVICES_LOCATION_CLASS);
                isGpsLocationAvailable = true;
            } catch (ClassNotFoundException e) {
                // The missing-library error is logged only when ERROR-level logging is enabled for
                // this tag.
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "ObveFen Geofence feature needs Google Play Services location library, " +
                            "please make sure 'com.google.android.gms:play-services-location' is in the dependency! " +
                            e);
                }
                isGpsLocationAvailable = false;
            }
            return isGpsLocationAvailable;
        }
    }
}

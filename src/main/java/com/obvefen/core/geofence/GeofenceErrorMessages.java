/*
 * Maps geofencing error codes to fixed English messages through a static lookup; the only
 * constructor is private, so no instance can be made from outside.
 */
package com.obvefen.core.geofence;

public class GeofenceErrorMessages {
    private GeofenceErrorMessages() {
    }

    /**
     * Returns the error string for a geofencing error code.
     */
    public static String getErrorString(int errorCode) {
        String ret;
        switch (errorCode) {
            case 1000:
                ret = "Geofence not available.";
                break;
            case 1001:
                ret = "Too many geofences.";
                break;
            case 1002:
                ret = "Too many pending intents.";
                break;
            default:
                // Any code other than 1000 to 1002 yields UNKNOWN rather than null.
                ret = "UNKNOWN";
        }
        return ret;
    }
}

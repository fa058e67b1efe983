package com.obvefen.api.geofence.data;

import android.location.Location;

import org.json.JSONArray;

import java.util.Locale;

/**
 * A geo event of the platform: a circle around a place and the crossing that triggers it. It is
 * saved with Gson, so it holds primitives only.
 */
public class GeofenceEvent {

    public enum TriggerType {
        ENTER, EXIT, DWELL
    }

    private final String id;
    private final double latitude;
    private final double longitude;
    private final double radius;
    private final String trigger;
    private final int delay;
    private float distance;

    /**
     * The location array is [latitude, longitude, radius in metres, "enter" | "exit" | "dwell",
     * delay in seconds]; a missing radius is 100 m, a missing trigger "enter".
     */
    public GeofenceEvent(String id, JSONArray location, float distance) {
        this.id = id;
        this.latitude = location.optDouble(0);
        this.longitude = location.optDouble(1);
        this.radius = location.optDouble(2, 100);
        this.trigger = location.optString(3, "enter");
        this.delay = location.optInt(4, 0);
        this.distance = distance;
    }

    public String getID() {
        return id;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public Location getLocation() {
        final Location location = new Location("geofence");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }

    /** Seconds inside before a dwell triggers. */
    public int getDelay() {
        return delay;
    }

    public TriggerType getTriggerType() {
        try {
            return TriggerType.valueOf(trigger.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return TriggerType.ENTER;
        }
    }
}

package com.obvefen.api.geofence.data;

import android.location.Location;

/**
 * A geo event the device triggered: the event, how it was crossed and where the device was.
 */
public class TriggeredEvent {

    private final GeofenceEvent event;
    private final GeofenceEvent.TriggerType triggerType;
    private final Location location;

    public TriggeredEvent(GeofenceEvent event, GeofenceEvent.TriggerType triggerType, Location location) {
        this.event = event;
        this.triggerType = triggerType;
        this.location = location;
    }

    public GeofenceEvent getEvent() {
        return event;
    }

    public GeofenceEvent.TriggerType getTriggerType() {
        return triggerType;
    }

    public Location getLocation() {
        return location;
    }
}

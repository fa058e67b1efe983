package com.obvefen.api.geofence;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.geofence.data.GeofenceEvent;
import com.obvefen.api.geofence.data.TriggeredEvent;

import java.util.List;

/**
 * Hears from the geofence service: the events it watches, the ones the device triggers, its start
 * and stop, and its errors.
 */
public interface GeofenceListener {

    void onGeofenceEventsUpdated(List<GeofenceEvent> events);

    void onGeofenceEventTriggered(TriggeredEvent event);

    void onGeofenceServiceStarted();

    void onGeofenceServiceStopped();

    void onError(ObveFenError error);
}

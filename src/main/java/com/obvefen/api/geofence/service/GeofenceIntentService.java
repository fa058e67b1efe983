/*
 * Turns one geofencing broadcast from Play services into TriggeredEvents. It reads the transition
 * and maps it to a TriggerType. Then it looks up each triggering geofence by request id among the
 * events GeofenceController holds, and hands each match to the controller to notify. A broadcast
 * carrying an error is logged and goes no further.
 */
package com.obvefen.api.geofence.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.obvefen.api.geofence.data.GeofenceEvent;
import com.obvefen.api.geofence.data.TriggeredEvent;
import com.obvefen.core.geofence.GeofenceController;
import com.obvefen.core.geofence.GeofenceErrorMessages;

/**
 * Receives the device's geofence crossings and hands each watched event on to the geofence
 * listener. An app may extend it (GeofenceController.setCustomGeofenceService).
 */
public class GeofenceIntentService extends IntentService {

    private static final String TAG = "ObveFen.GeofenceService";

    public GeofenceIntentService() {
        super("GeofenceIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An event with an error carries no usable transition or geofences, so only its error code
        // is logged.
        if (geofencingEvent.hasError()) {
            Log.e(TAG, GeofenceErrorMessages.getErrorString(geofencingEvent.getErrorCode()));
            return;
        }
        final GeofenceEvent.TriggerType triggerType;
        switch (geofencingEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                triggerType = GeofenceEvent.TriggerType.EXIT;
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                triggerType = GeofenceEvent.TriggerType.DWELL;
                break;
            // Enter transitions land here, and so does any transition code other than exit and
            // dwell.
            default:
                triggerType = GeofenceEvent.TriggerType.ENTER;
                break;
        }
        final GeofenceController controller = GeofenceController.getInstance(this);
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            // A geofence whose request id is not in the controller's map is skipped without a log.
            // All matches from one broadcast share the same trigger type and triggering location.
            final GeofenceEvent event = controller.getGeofenceEventsMap().get(geofence.getRequestId());
            if (event != null) {
                controller.notifyEventTriggered(new TriggeredEvent(event, triggerType, geofencingEvent.getTriggeringLocation()));
            }
        }
    }
}

// Stand-in for Google Play services' location and geofencing (the device's Google services; their
// client library needs the Play services app, which no host here has): called members only.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Watches the device's location for the registered geofences and, on each crossing, sends the
 * geofence's PendingIntent with the event, as the device's geofencing does.
 */
public class GeofencingApi {

    private static final String TAG = "GeofencingStandIn";

    /** A registered geofence, with where the device stands to it. */
    private static class Watched {
        final Fence fence;
        final PendingIntent intent;
        final Context context;
        final long expiresAt;
        boolean inside;
        long enteredAt;
        boolean dwelled;

        Watched(Fence fence, PendingIntent intent, Context context) {
            this.fence = fence;
            this.intent = intent;
            this.context = context;
            this.expiresAt = fence.expirationDuration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + fence.expirationDuration;
        }
    }

    private final List<Watched> watched = new ArrayList<>();
    private LocationManager manager;

    private final android.location.LocationListener watcher = new DeviceLocation.Listener() {
        @Override
        public void onLocationChanged(Location location) {
            check(location, false);
        }
    };

    /**
     * Always answers success and accepts any number of geofences, unlike Play services, which
     * refuses more than 100 active geofences per app with GEOFENCE_TOO_MANY_GEOFENCES.
     */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        final LocationManager device = DeviceLocation.manager(client.getContext());
        synchronized (this) {
            for (Geofence geofence : request.geofences) {
                final Fence fence = (Fence) geofence;
                for (Iterator<Watched> it = watched.iterator(); it.hasNext(); ) {
                    if (it.next().fence.requestId.equals(fence.requestId)) {
                        it.remove();
                    }
                }
                watched.add(new Watched(fence, intent, client.getContext()));
            }
            if (manager != device) {
                if (manager != null) {
                    manager.removeUpdates(watcher);
                }
                manager = device;
                DeviceLocation.listen(manager, watcher);
            }
        }
        final Location last = DeviceLocation.last(device);
        if (last != null) {
            // A new Watched starts outside, so a fence the device already stands in gets an entry
            // at this first check even when INITIAL_TRIGGER_ENTER is not set, unlike Play
            // services, which sends no entry for it then.
            check(last, (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0);
        }
        return new PendingResult<>(new Status(Status.SUCCESS, "Geofences added."));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        synchronized (this) {
            for (Iterator<Watched> it = watched.iterator(); it.hasNext(); ) {
                if (it.next().intent.equals(intent)) {
                    it.remove();
                }
            }
            if (watched.isEmpty() && manager != null) {
                manager.removeUpdates(watcher);
                manager = null;
            }
        }
        return new PendingResult<>(new Status(Status.SUCCESS, "Geofences removed."));
    }

    /** Works out each geofence's crossing at this location; the initial check reports insides as entries. */
    private void check(Location location, boolean initial) {
        final List<Watched> entered = new ArrayList<>();
        final List<Watched> exited = new ArrayList<>();
        final List<Watched> dwelling = new ArrayList<>();
        final long now = SystemClock.elapsedRealtime();
        synchronized (this) {
            for (Iterator<Watched> it = watched.iterator(); it.hasNext(); ) {
                final Watched each = it.next();
                if (now > each.expiresAt) {
                    it.remove();
                    continue;
                }
                final boolean inside = each.fence.contains(location);
                if (inside && (!each.inside || initial && each.enteredAt == 0)) {
                    each.enteredAt = now;
                    each.dwelled = false;
                    entered.add(each);
                } else if (!inside && each.inside) {
                    exited.add(each);
                } else if (inside && !each.dwelled && now - each.enteredAt >= each.fence.loiteringDelay) {
                    each.dwelled = true;
                    dwelling.add(each);
                }
                each.inside = inside;
            }
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER, location);
        send(exited, Geofence.GEOFENCE_TRANSITION_EXIT, location);
        send(dwelling, Geofence.GEOFENCE_TRANSITION_DWELL, location);
    }

    private static void send(List<Watched> crossed, int transition, Location location) {
        for (Watched each : crossed) {
            if ((each.fence.transitionTypes & transition) == 0) {
                continue;
            }
            final Intent event = new Intent();
            event.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            event.putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Collections.singletonList(each.fence.requestId)));
            event.putExtra(GeofencingEvent.EXTRA_LOCATION, location);
            try {
                each.intent.send(each.context, 0, event);
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "Geofence intent canceled", e);
            }
        }
    }
}

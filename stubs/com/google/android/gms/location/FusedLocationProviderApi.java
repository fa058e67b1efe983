// Stand-in for Google Play services' location and geofencing (the device's Google services; their
// client library needs the Play services app, which no host here has): called members only.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** The device's locations, each handed to the client's listener while the client is connected. */
public class FusedLocationProviderApi {

    public Location getLastLocation(GoogleApiClient client) {
        return DeviceLocation.last(DeviceLocation.manager(client.getContext()));
    }

    public PendingResult<Status> requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager manager = DeviceLocation.manager(client.getContext());
        DeviceLocation.listen(manager, new DeviceLocation.Listener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    manager.removeUpdates(this);
                }
            }
        });
        return new PendingResult<>(new Status(Status.SUCCESS, "Location updates requested."));
    }
}

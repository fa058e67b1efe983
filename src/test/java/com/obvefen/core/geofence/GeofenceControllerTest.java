/*
 * Tests the geofence controller against Robolectric's simulated location manager. Each test first
 * resets the controller singleton, then starts the service near two events and moves the simulated
 * device. Outcomes are read from the listener, from the services the app started and from the
 * requests the test server recorded. Crossing into a geofence shows up as a start of
 * GeofenceIntentService, which the test then runs by hand so the trigger reaches the listener.
 * Further tests cover stopping, removal of out-of-range events, missing permission, refetching
 * after a large move, and restoring saved events after a simulated process restart.
 */
package com.obvefen.core.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.obvefen.SdkTestBase;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.geofence.GeofenceListener;
import com.obvefen.api.geofence.data.GeofenceEvent;
import com.obvefen.api.geofence.data.TriggeredEvent;
import com.obvefen.api.geofence.service.GeofenceIntentService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

public class GeofenceControllerTest extends SdkTestBase {

    /**
     * Records each geofence callback for the tests to poll. The fields are volatile because
     * callbacks may arrive on other threads.
     */
    static class Geo implements GeofenceListener {
        volatile List<GeofenceEvent> events;
        volatile TriggeredEvent triggered;
        volatile boolean started;
        volatile boolean stopped;
        volatile ObveFenError error;

        @Override
        public void onGeofenceEventsUpdated(List<GeofenceEvent> events) {
            this.events = events;
        }

        @Override
        public void onGeofenceEventTriggered(TriggeredEvent event) {
            triggered = event;
        }

        @Override
        public void onGeofenceServiceStarted() {
            started = true;
        }

        @Override
        public void onGeofenceServiceStopped() {
            stopped = true;
        }

        @Override
        public void onError(ObveFenError error) {
            this.error = error;
        }
    }

    private final Geo geo = new Geo();
    private Application app;
    private LocationManager locations;

    /** Each test is a new app process: no controller yet. */
    @Before
    public void newProcess() throws Exception {
        // Clears the private static instance field by reflection so that the next getInstance
        // builds a fresh controller. This only works while that field keeps this exact name.
        final Field instance = GeofenceController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device reports that it is here. */
    private void deviceAt(double latitude, double longitude) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // Gives each fix a current timestamp and a 5-metre accuracy.
        location.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(location);
    }

    private long geoEventFetches() {
        // Counts while holding the list's lock so the count does not overlap appends from other
        // threads.
        synchronized (server.requests) {
            // Only GET requests for geo_events that carry a query string are counted.
            return server.requests.stream().filter(r -> r.startsWith("GET /api/v1/apps/demo-app/geo_events?")).count();
        }
    }

    /** Starts the service near, not inside, the downtown events, and waits for its geofences. */
    private GeofenceController startedDowntown() throws InterruptedException {
        // Fine location permission is granted before starting. The permission test shows what
        // happens without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        deviceAt(40.7450, -73.9900);
        final GeofenceController controller = GeofenceController.getInstance(app);
        // Limits the controller to 2 events, which is why exactly two appear in the list.
        controller.setEventsCount(2);
        controller.startGeofenceService(geo);
        assertTrue(geo.started);
        await(() -> controller.getLastLocation() != null);
        // A second, nearby fix follows once the first one is recorded. The test then waits for the
        // events list.
        deviceAt(40.7451, -73.9901);
        await(() -> geo.events != null);
        return controller;
    }

    @Test
    public void startRegistersTheNearestEvents() throws Exception {
        final GeofenceController controller = startedDowntown();
        assertEquals(2, geo.events.size());
        assertEquals("market-downtown", geo.events.get(0).getID());
        assertEquals("station-downtown", geo.events.get(1).getID());
        // Events are ordered by distance, nearest first.
        assertTrue(geo.events.get(0).getDistance() < geo.events.get(1).getDistance());
        assertEquals(2, controller.getGeofenceEventsMap().size());
        // The start point lies outside both geofences, so no service has been started.
        assertNull(shadowOf(app).getNextStartedService());
        controller.stopGeofenceService();
    }

    @Test
    public void enteringAGeofenceTriggersItsEvent() throws Exception {
        final GeofenceController controller = startedDowntown();
        // This point lies inside the market geofence, so the controller starts
        // GeofenceIntentService with the crossing intent.
        deviceAt(40.7506, -73.9972);
        await(() -> shadowOf(app).peekNextStartedService() != null);
        final Intent crossing = shadowOf(app).getNextStartedService();
        assertEquals(GeofenceIntentService.class.getName(), crossing.getComponent().getClassName());
        // Robolectric only records started services, so the test creates the service and runs its
        // start command by hand.
        Robolectric.buildService(GeofenceIntentService.class, crossing).create().startCommand(0, 1);
        await(() -> geo.triggered != null);
        assertEquals("market-downtown", geo.triggered.getEvent().getID());
        assertEquals(GeofenceEvent.TriggerType.ENTER, geo.triggered.getTriggerType());
        controller.stopGeofenceService();
    }

    @Test
    public void stopRemovesTheGeofences() throws Exception {
        final GeofenceController controller = startedDowntown();
        controller.stopGeofenceService();
        assertTrue(geo.stopped);
        // Stopping empties the events map, and a later move into the former market geofence starts
        // no service.
        assertTrue(controller.getGeofenceEventsMap().isEmpty());
        deviceAt(40.7506, -73.9972);
        await(() -> true);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void eventsOutOfRangeAreRemoved() throws Exception {
        final GeofenceController controller = startedDowntown();
        // After a move far from every event, all events drop out of range, and the listener gets
        // an empty list.
        deviceAt(51.5074, -0.1278);
        await(() -> controller.getGeofenceEventsMap().isEmpty());
        assertTrue(geo.events.isEmpty());
        controller.stopGeofenceService();
    }

    @Test
    public void withoutLocationPermissionTheListenerHears() throws Exception {
        // No permission is granted in this test, so starting reports missing_location_permission
        // through onError.
        final GeofenceController controller = GeofenceController.getInstance(app);
        controller.startGeofenceService(geo);
        await(() -> geo.error != null);
        assertTrue(geo.error.toString().contains("missing_location_permission"));
        controller.stopGeofenceService();
    }

    @Test
    public void movingFarFetchesTheEventsAgain() throws Exception {
        final GeofenceController controller = startedDowntown();
        final long fetches = geoEventFetches();
        // A move of about 0.001 degrees causes no new fetch, while the later move of about 0.045
        // degrees causes exactly one more.
        deviceAt(40.7460, -73.9910);
        await(() -> true);
        assertEquals(fetches, geoEventFetches());
        deviceAt(40.7900, -73.9600);
        await(() -> geoEventFetches() == fetches + 1);
        controller.stopGeofenceService();
    }

    @Test
    public void savedEventsAreRestoredInANewProcess() throws Exception {
        startedDowntown();
        // Simulates a new process. getInstance then restores the saved events, and the service
        // already reports itself as started.
        newProcess();
        final GeofenceController restored = GeofenceController.getInstance(app);
        assertTrue(restored.isStarted());
        final GeofenceEvent station = restored.getGeofenceEventsMap().get("station-downtown");
        // The restored event keeps its latitude, its radius of 200, its DWELL trigger and its
        // delay of 60.
        assertEquals(40.7527, station.getLatitude(), 0);
        assertEquals(200, station.getRadius(), 0);
        assertEquals(GeofenceEvent.TriggerType.DWELL, station.getTriggerType());
        assertEquals(60, station.getDelay());
        restored.stopGeofenceService();
    }

    @Test
    public void savedEventsAreRegisteredAgainInANewProcess() throws Exception {
        // The service is stopped before the restart, and geo.events is cleared so that
        // startedDowntown waits for a fresh list.
        startedDowntown().stopGeofenceService();
        newProcess();
        geo.events = null;
        final GeofenceController restored = startedDowntown();
        // The geofences registered again in the new process still detect entering the market
        // geofence.
        deviceAt(40.7506, -73.9972);
        await(() -> shadowOf(app).peekNextStartedService() != null);
        restored.stopGeofenceService();
    }
}

/*
 * Keeps a set of geofences in step with the user's position. A single controller connects a Google
 * Play services location client and receives periodic location updates. It asks the session to
 * fetch nearby events from a server, then registers the nearest of them as geofences whose
 * transitions go to an intent service. Server responses are parsed on a background task, sorted by
 * distance and trimmed, then merged into eventsMap and mGeofenceList, which are changed together
 * and re-registered as a whole. Started state, debug mode and the event map persist in one
 * preferences file and are restored when the singleton is built.
 */
package com.obvefen.core.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedHashTreeMap;
import com.google.gson.reflect.TypeToken;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.geofence.GeofenceListener;
import com.obvefen.api.geofence.data.GeofenceEvent;
import com.obvefen.api.geofence.data.TriggeredEvent;
import com.obvefen.api.geofence.service.GeofenceIntentService;
import com.obvefen.core.Session;
import com.obvefen.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Implements the connection, connection-failure, geofence-result and location callbacks itself, so
 * this one instance receives every asynchronous answer from the location client.
 */
public class GeofenceController implements GoogleApiClient.ConnectionCallbacks,

        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status>,
        LocationListener {

    // Geofence expiration duration: 12 hours in milliseconds.
    private static final long GEOFENCE_EXPIRATION_IN_MILLISECONDS = 43200000L;

    // Geofence expiration duration in hours
    private static final long GEOFENCE_EXPIRATION_IN_HOURS = 12;

    // Geofence transition notification responsiveness unit is milliseconds (10 seconds)
    private static final int GEOFENCE_RESPONSIVE_NOTIFICATION_TIME = 10000;

    // The max range of the Geofence event
    private static final int DEFAULT_RANGE_IN_METER = 1609000;

    // Upper bound of the distance the user has to move before the
    // current event list is refreshed against the latest location.
    private static final int MIN_REFRESH_EVENT_LIST_RANGE_IN_METER = 200;

    private static final float NO_REFRESH_RANGE_IN_METER = 5000f;

    // Default event list size is relative big (compares to geofence size)
    // This allows easy days refreshing the event list
    private static final int DEFAULT_EVENT_LIST_SIZE = 1000;

    // The default number of geofences registered with the location service.
    private static final int DEFAULT_GEOFENCE_SIZE = 50;
    /**
     * With 50, the first 50 location updates that find an empty event list each trigger a fetch,
     * and the 51st stops the service instead.
     */
    private static final int DEFAULT_RETRY_TIMES = 50;
    /**
     * When retries equals this value at fetch time, the saved offline URL is passed to the
     * session. Retries is raised before the fetch, so this is the third empty-list update, plus
     * any later fetch made while retries still holds 3.
     */
    private static final int DEFAULT_START_OFFLINE_RETRY_TIMES = 3;
    private static final String TAG = "ObveFen.Geofence";

    // The location update interval is a trade off between battery life vs tracking us as close as possible.
    // We set here conservatively to be 180 seconds.
    private static final long DEFAULT_LOCATION_UPDATE_INTERVAL = 180000;

    // Location updates may still be delivered to the listener as often as every 30 seconds, if available.
    private static final long DEFAULT_FASTEST_LOCATION_UPDATE_INTERVAL = 30000;
    /**
     * Upper bound, one hour in milliseconds, accepted by both interval setters.
     */
    private static final long DEFAULT_SLOWEST_LOCATION_UPDATE_INTERVAL = 3600000;

    private static final long DEFAULT_GEOFENCE_REQUEST_TIME_OUT = 60;

    /**
     * Created lazily by getInstance and kept in a static field, so it holds the Context from the
     * first successful call; later calls ignore their Context.
     */
    private static GeofenceController instance;

    /**
     * Geofence objects for the current nearest events, rebuilt from eventsMap at construction;
     * getGeofencingRequest registers all of them in one request.
     */
    private List<Geofence> mGeofenceList = new ArrayList<>();

    /**
     * Events sorted nearest first, at most DEFAULT_EVENT_LIST_SIZE long, and replaced as a whole
     * by updateCurrentEvents.
     */
    private List<GeofenceEvent> eventsList = new ArrayList<>();

    /**
     * Events that currently back a geofence, keyed by event ID, and saved to preferences as JSON
     * after every update.
     */
    private Map<String, GeofenceEvent> eventsMap = new LinkedHashTreeMap<>();

    private GoogleApiClient mGoogleApiClient;

    private PendingIntent mGeofencePendingIntent;
    /**
     * Flipped by onResult on each successful add or remove.
     */
    private boolean mGeofencesAdded;
    private GeofenceListener listener;
    private Location lastLocation;
    /**
     * Position of the last server fetch, compared against in shouldFetchEventsListFromServer.
     */
    private Location lastFetchLocation;
    /**
     * Position where distances were last recomputed, compared against in
     * shouldRefreshEventsListWithLatestLocation.
     */
    private Location lastGeofenceListLocation;
    /**
     * Set to the request time by fetchEventsListFromServer and back to 0 when a response reaches
     * generateEventsList.
     */
    private Long latestFetchTimestamp = 0L;
    /**
     * Scratch location reused by getGeofenceDistance for each parsed event.
     */
    private Location destLocation;
    /**
     * Distance of the last, farthest entry of eventsList; half of it is the refetch threshold.
     */
    private float farthestGeofenceEventDistance;
    /**
     * Integer-truncated mean distance of the merged events; half of it, capped at 200 m, is the
     * refresh threshold.
     */
    private float averageGeofenceEventDistance;

    private boolean isDebugMode;
    private boolean isStarted;

    private Context context;
    /**
     * How many of the nearest events become geofences; reset to the default on stop.
     */
    private int eventsCount = DEFAULT_GEOFENCE_SIZE;
    private long locationUpdateInterval = DEFAULT_LOCATION_UPDATE_INTERVAL;
    private long fastestLocationUpdateInterval = DEFAULT_FASTEST_LOCATION_UPDATE_INTERVAL;
    private int defaultRetryTimes = DEFAULT_RETRY_TIMES;
    /**
     * Count of location updates that found eventsList empty, reset only in startGeofenceService.
     */
    private int retries;
    /**
     * Set on the first start; every debug log reports the time elapsed since it.
     */
    private long startTimestamp;

    /**
     * Alternative URL read from preferences and handed to the session on the offline retry.
     */
    private String offlineGeofenceEventsURL;
    /**
     * Target of the geofence PendingIntent, replaceable only with GeofenceIntentService or a
     * subclass.
     */
    private Class defaultGeofenceServiceClass = GeofenceIntentService.class;

    /**
     * Restores the persisted state before building the client. isStarted may therefore already be
     * true, and mGeofenceList may already hold restored geofences, when the first start call
     * arrives.
     */
    private GeofenceController(Context context) {
        this.context = context;
        loadOfflineStatus();
        if (mGoogleApiClient == null) {
            buildGoogleApiClient();
        }
    }

    /**
     * Returns null after logging an error when LocationHelper reports GPS location unavailable;
     * otherwise builds the singleton on the first call and returns it.
     */
    public static GeofenceController getInstance(Context context) {
        GeofenceController result = null;
        if (!LocationHelper.isGpsLocationAvailable()) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "ObveFen Geofence feature needs Google Play Services, please make sure Google Play Services are in the dependency!");
            }
        } else {
            if (null == instance) {
                instance = new GeofenceController(context);
            }
            result = instance;
        }
        return result;
    }

    /**
     * Resets the retry count on every call, but stores the listener, the started flag and the
     * start time only while not started. A started flag restored by loadOfflineStatus therefore
     * skips that block. With a connected client and existing geofences it re-registers them by
     * removing then adding; otherwise it connects and onConnected continues from there.
     */
    public void startGeofenceService(GeofenceListener fListener) {
        retries = 0;
        if (!isStarted) {
            init(fListener);
            isStarted = true;
            updateSharedPreferencesStatus("com.obvefen.geofence.started", true);
            startTimestamp = System.currentTimeMillis();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Geofence service is starting.");
            }
        }

        if (mGoogleApiClient.isConnected()) {
            if (!mGeofenceList.isEmpty()) {
                removeGeofencesHandler();
                addGeofencesHandler();
            }
        } else {
            startLocationService();
        }

        notifyStarted();
    }

    public void stopGeofenceService() {
        // Runs before the disconnect because removeGeofencesHandler returns early on a
        // disconnected client.
        removeGeofencesHandler();
        stopLocationService();
        isStarted = false;
        updateSharedPreferencesStatus("com.obvefen.geofence.started", false);
        eventsMap.clear();
        eventsList.clear();
        mGeofenceList.clear();
        eventsCount = DEFAULT_GEOFENCE_SIZE;
        notifyStopped();
    }

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Only updates the flag and its saved copy; it neither connects nor registers anything.
     */
    public void setIsStarted(boolean status) {
        isStarted = status;
        updateSharedPreferencesStatus("com.obvefen.geofence.started", isStarted);
    }

    public void setDebugMode(boolean mode) {
        this.isDebugMode = mode;
        updateSharedPreferencesStatus("com.obvefen.geofence.debugmode", isDebugMode);
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    /**
     * Returns at most eventsCount nearest events; when the list is longer, the result is a subList
     * view backed by eventsList.
     */
    public List<GeofenceEvent> getGeofenceEventsList() {
        return eventsList.size() > eventsCount ? eventsList.subList(0, eventsCount) : eventsList;
    }

    public Map<String, GeofenceEvent> getGeofenceEventsMap() {
        return eventsMap;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Clears the cached PendingIntent so getGeofencePendingIntent builds one from the current
     * service class. A null listener keeps the existing one.
     */
    private void init(GeofenceListener fListener) {
        mGeofencePendingIntent = null;
        if (null != fListener) {
            listener = fListener;
        }
    }

    public void setGeofenceListener(@SuppressWarnings("TypeMayBeWeakened") GeofenceListener listener) {
        this.listener = listener;
    }

    private void startLocationService() {
        mGoogleApiClient.connect();
    }

    private void stopLocationService() {
        mGoogleApiClient.disconnect();
    }

    /**
     * Takes a server response, clears latestFetchTimestamp under the instance lock, then parses it
     * in an AsyncTask so the JSON work runs on a worker thread, while the merge in onPostExecute
     * runs on the main thread. Does nothing when context is null.
     */
    public void generateEventsList(JSONObject response) {
        if (context != null) {
            synchronized (this) {
                latestFetchTimestamp = 0L;
            }
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                long interval = System.currentTimeMillis() - startTimestamp;
                String logString = String.format("Events list response received from server. Interval from service started: %d ms", interval);
                Log.d(TAG, logString);
            }
            //noinspection unchecked
            new GenerateEventsListTask().execute(response);
        }
    }

    /**
     * Expects an object whose keys are event IDs and whose values are arrays of per-event arrays,
     * each starting with latitude and longitude. Each inner array gets its distance from
     * lastLocation and is kept only if it is under DEFAULT_RANGE_IN_METER. Several arrays under
     * one key give several events sharing that ID, and a null response yields an empty list.
     */
    @SuppressWarnings("unchecked")
    private List<GeofenceEvent> setGeofenceEventsList(JSONObject response) {
        List<GeofenceEvent> eventsList = new ArrayList<>();
        if (null != response) {
            Iterator<String> iter = response.keys();
            while (iter.hasNext()) {
                String idString = iter.next();
                JSONArray tempEventArray = response.getJSONArray(idString);
                if (null != tempEventArray) {
                    for (int i = 0; i < tempEventArray.length(); i++) {
                        JSONArray singleEventArray = tempEventArray.optJSONArray(i);

                        if (null != singleEventArray) {
                            float distance = getGeofenceDistance(singleEventArray);

                            if (shouldAddGeofence(distance)) {
                                GeofenceEvent event = new GeofenceEvent(idString, singleEventArray, distance);
                                eventsList.add(event);
                            }
                        }
                    }
                }
            }

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                long interval = System.currentTimeMillis() - startTimestamp;
                String logString = String.format("All geofence events within distance generated, size: %d. Interval from service started: %d ms", eventsList.size(), interval);
                Log.d(TAG, logString);
            }
        }

        return eventsList;
    }

    /**
     * Sorts nearest first, keeps the nearest 1000 as the new eventsList and takes the farthest
     * distance from its last element; an empty list leaves the previous farthest distance in
     * place. Example: distances 900, 120 and 450 sort to 120, 450, 900, so
     * farthestGeofenceEventDistance becomes 900. The trimmed list then goes on to
     * updateGeofenceEvents.
     */
    private void updateCurrentEvents(List<GeofenceEvent> tempList) {
        Collections.sort(tempList, new GeofenceEventsComparator());

        if (tempList.size() > DEFAULT_EVENT_LIST_SIZE) {
            tempList = tempList.subList(0, DEFAULT_EVENT_LIST_SIZE);
        }
        eventsList = new ArrayList<>();
        eventsList.addAll(tempList);

        if (!eventsList.isEmpty()) {
            farthestGeofenceEventDistance = eventsList.get(eventsList.size() - 1).getDistance();
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            long interval = System.currentTimeMillis() - startTimestamp;
            String logString = String.format("Sorted events list generated! Farthest distance: %f m. Interval from service started: %d ms", farthestGeofenceEventDistance, interval);
            Log.d(TAG, logString);
        }

        updateGeofenceEvents(tempList);
    }

    /**
     * Merges the nearest eventsCount events into the registered set. IDs not yet in eventsMap get
     * a new geofence, IDs no longer present lose theirs, and IDs already present keep their
     * existing event and geofence. Because the input is sorted, when several new events share an
     * ID, the nearest one is the one added.
     */
    private void updateGeofenceEvents(List<GeofenceEvent> eventsList) {
        if (mGoogleApiClient != null) {
            if (eventsList.size() > eventsCount) {
                eventsList = eventsList.subList(0, eventsCount);
            }
            if (!eventsList.isEmpty()) {
                int sumDistance = 0;
                Set<String> newEventsIDSet = new HashSet<>();
                for (GeofenceEvent event : eventsList) {
                    String eventID = event.getID();
                    // if not in current geofence event map, add to list and then map
                    if (!eventsMap.containsKey(eventID)) {
                        mGeofenceList.add(buildGeofenceWithType(event));
                        eventsMap.put(eventID, event);
                    }
                    newEventsIDSet.add(eventID);
                    // The compound assignment casts back to int at every step, dropping each
                    // fraction: distances 100.7, 250.4 and 300.9 give running sums of 100, 350 and
                    // 650.
                    sumDistance += event.getDistance();
                }

                // Walks the geofence list so that each dropped geofence and its map entry are
                // removed together; the iterator's remove allows changing the list during the
                // loop.
                Iterator<Geofence> iterator = mGeofenceList.iterator();
                while (iterator.hasNext()) {
                    Geofence geofence = iterator.next();
                    String geofenceID = geofence.getRequestId();
                    if (!newEventsIDSet.contains(geofenceID)) {
                        iterator.remove();
                        eventsMap.remove(geofenceID);
                    }
                }
                // Integer division happens before widening to float, so 650 over 3 events gives
                // 216.0.
                averageGeofenceEventDistance = sumDistance / eventsList.size();
            } else {
                // No event is in range any more: every registered geofence goes.
                removeGeofencesHandler();
                mGeofenceList.clear();
                eventsMap.clear();
            }

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                long interval = System.currentTimeMillis() - startTimestamp;
                String logString = String.format("In service geofence events list updated! size: %d, average distance: %f m. Interval from service started: %d ms", mGeofenceList.size(), averageGeofenceEventDistance, interval);
                Log.d(TAG, logString);
            }

            // Re-registers the whole list. The remove call drops every geofence tied to the
            // PendingIntent and the add call registers the current list; both report through
            // onResult.
            if (!mGeofenceList.isEmpty()) {
                removeGeofencesHandler();
                addGeofencesHandler();
            }
            // Persisted on every update, empty maps included, so loadOfflineStatus rebuilds the
            // same geofences after a restart.
            saveGeofenceEventsMap();
            notifyUpdated();
        }
    }

    /**
     * The comparison is strict, so a distance exactly equal to DEFAULT_RANGE_IN_METER is rejected.
     */
    private boolean shouldAddGeofence(float distance) {
        return distance < DEFAULT_RANGE_IN_METER;
    }

    /**
     * Reads latitude at index 0 and longitude at index 1 and returns the distance in meters to
     * lastLocation. With no location yet it returns exactly the range limit, which
     * shouldAddGeofence then rejects.
     */
    private float getGeofenceDistance(JSONArray singleEventArray) {
        float result;
        if (lastLocation == null) {
            result = DEFAULT_RANGE_IN_METER;
        } else {
            destLocation = new Location("dest");
            destLocation.setLatitude(singleEventArray.optDouble(0));
            destLocation.setLongitude(singleEventArray.optDouble(1));
            result = destLocation.distanceTo(lastLocation);
        }
        return result;
    }

    /**
     * True only after a first fetch, and only once the user is more than half the farthest event's
     * distance from that fetch point. With the farthest event 8000 m away, moving 4001 m triggers
     * a refetch.
     */
    private boolean shouldFetchEventsListFromServer(Location currentLocation) {
        if (lastFetchLocation != null) {
            double distance = currentLocation.distanceTo(lastFetchLocation);
            if (distance > farthestGeofenceEventDistance / 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the full range and list size, so each fetch asks for up to 1000 events within
     * DEFAULT_RANGE_IN_METER.
     */
    private void fetchEventsListFromServer(Location location) {
        fetchEventsListFromServer(location, DEFAULT_RANGE_IN_METER, DEFAULT_EVENT_LIST_SIZE);
    }

    /**
     * Records the request time, then hands the request to the session. Only on the retry matching
     * DEFAULT_START_OFFLINE_RETRY_TIMES does it also set the application context on the ObveFen
     * singleton and pass the saved offline URL; otherwise the URL argument is null.
     */
    private void fetchEventsListFromServer(Location location, int rangeMeters, int eventsCount) {
        latestFetchTimestamp = System.currentTimeMillis();
        String offlineUrl = null;
        if (retries == DEFAULT_START_OFFLINE_RETRY_TIMES) {
            ObveFen.getInstance().setApplicationContext(context);
            offlineUrl = offlineGeofenceEventsURL;
        }
        Log.d(TAG, String.format("Offline url: %s", offlineUrl));
        Session.getSession().fetchGeoEventsFromUrl(location, rangeMeters, eventsCount, offlineUrl);
    }

    /**
     * The threshold is half the average event distance but never more than 200 m: an average of
     * 1000 m gives min(500, 200) = 200 m, and an average of 300 m gives 150 m. Returns false until
     * the empty-list branch has recorded a first refresh point.
     */
    private boolean shouldRefreshEventsListWithLatestLocation(Location currentLocation) {
        if (lastGeofenceListLocation != null) {
            double distance = currentLocation.distanceTo(lastGeofenceListLocation);
            if (distance > Math.min(averageGeofenceEventDistance / 2, MIN_REFRESH_EVENT_LIST_RANGE_IN_METER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes each event's distance from the new position in place, then passes a copy through
     * updateCurrentEvents to sort, trim and register it again without a server request.
     */
    private void refreshEventsListWithLatestLocation(Location currentLocation) {
        List<GeofenceEvent> tempList = new ArrayList<>();
        for (GeofenceEvent geofenceEvent : eventsList) {
            geofenceEvent.setDistance(currentLocation.distanceTo(geofenceEvent.getLocation()));
        }
        tempList.addAll(eventsList);
        updateCurrentEvents(tempList);
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    /**
     * Reads the interval fields when called, so the interval setters take effect on the next
     * connection. A missing location permission shows up as a SecurityException and reaches the
     * listener as an error.
     */
    private void createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(locationUpdateInterval);
        mLocationRequest.setFastestInterval(fastestLocationUpdateInterval);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } catch (SecurityException e) {
            logSecurityException(e);
        }
    }

    /**
     * Seeds lastLocation from the last known fix, which may be null until the first update
     * arrives, then subscribes this instance to location updates.
     */
    @Override
    public void onConnected(Bundle connectionHint) {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            long interval = System.currentTimeMillis() - startTimestamp;
            String logString = String.format("Connected to GoogleApiClient. Interval from service started: %d ms", interval);
            Log.d(TAG, logString);
        }

        // Try to register the first location

        try {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            // Now set the periodic location updates for any future updated change of location.

            createLocationRequest();

        } catch (SecurityException e) {
            logSecurityException(e);
        }
    }

    /**
     * Only logs; no reconnect is attempted here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            long interval = System.currentTimeMillis() - startTimestamp;
            String logString = String.format("Connection failed: ConnectionResult.getErrorCode() = %d. Interval from service started: %d ms", connectionResult.getErrorCode(), interval);
            Log.d(TAG, logString);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            long interval = System.currentTimeMillis() - startTimestamp;
            String logString = String.format("GoogleApiClient service is suspended. Interval from service started: %d ms", interval);
            Log.d(TAG, logString);
        }
    }

    /**
     * Drives the whole cycle. While eventsList is empty, each update counts a retry and fetches,
     * and once retries reaches defaultRetryTimes the next empty update stops the service. Once
     * events exist, two independent checks run: a server refetch when far from the last fetch
     * point, and a local distance refresh when far from the last refresh point.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Store the new location
        if (null == location) {
            Log.e(TAG, "Location is null");
        } else {
            lastLocation = location;

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                long interval = System.currentTimeMillis() - startTimestamp;
                String logString = String.format("OnLocationChanged: latitude: %f, longitude %f. Interval from service started: %d ms", location.getLatitude(), location.getLongitude(), interval);
                Log.d(TAG, logString);
            }

            if (eventsList.isEmpty()) {
                if (retries == defaultRetryTimes) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        String logMessage = String.format(Locale.US, "Geofence events list is still empty after %d times, assume either there's no event on server, or user is too far away from any nearby events. Stopping geofence service until restart service.", defaultRetryTimes);
                        Log.d(TAG, logMessage);
                    }
                    stopGeofenceService();
                } else {
                    retries++;
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        String logMessage = String.format(Locale.US, "Geofence events list is empty! Fetch started. %d retry.", retries);
                        Log.d(TAG, logMessage);
                    }
                    fetchEventsListFromServer(location);
                    // Both reference points move here, so later distance checks measure from the
                    // position of this fetch.
                    lastFetchLocation = location;
                    lastGeofenceListLocation = location;
                }
            } else {
                if (shouldFetchEventsListFromServer(location)) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Moved far enough from last fetch location! Starting places fetch request.");
                    }
                    fetchEventsListFromServer(location);
                    // Only the fetch point moves here; the refresh point changes only after a
                    // local refresh.
                    lastFetchLocation = location;
                }

                if (shouldRefreshEventsListWithLatestLocation(location)) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Moved far enough from last refresh geofence events location! Updating in service geofence events.");
                    }
                    refreshEventsListWithLatestLocation(location);
                    lastGeofenceListLocation = location;
                }
            }
        }
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * Adds geofences, which sets alerts to be notified when the device enters or exits one of the
     * specified geofences. Handles the success or failure results returned by addGeofences().
     */
    private void addGeofencesHandler() {

        // Registration needs a connected client. Before onConnected the call just logs and
        // returns, and the geofences stay unregistered until a later update re-registers them.
        if (!mGoogleApiClient.isConnected()) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Google Api Client is not connected.");
            }
            return;
        }

        try {
            LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, getGeofencingRequest(), getGeofencePendingIntent()).setResultCallback(this); // Result processed in onResult().
        } catch (SecurityException e) {
            logSecurityException(e);
        }
    }

    /**
     * Removes geofences, which stops further notifications when the device enters or exits
     * previously registered geofences.
     */
    private void removeGeofencesHandler() {
        if (!mGoogleApiClient.isConnected()) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Google Api Client is not connected.");
            }
            return;
        }
        try {
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent()).setResultCallback(this); // Result processed in onResult().
        } catch (SecurityException securityException) {
            logSecurityException(securityException);
        }
    }

    /**
     * Turns a missing-permission SecurityException into a PermissionError for the listener,
     * whether location updates, geofence add or geofence remove raised it.
     */
    private void logSecurityException(SecurityException securityException) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, "INVALID location permission. You need to use ACCESS_FINE_LOCATION with geofence", securityException);
        }
        ObveFenError error = new ObveFenError(ObveFenError.Type.PermissionError, "missing_location_permission", "Please add ACCESS_FINE_LOCATION permission to use geofence service!");
        notifyError(error);
    }

    @Override
    public void onResult(Status status) {
        // Each success of either call flips mGeofencesAdded. Any failure, from an add or a remove,
        // goes to the listener under the add_geofence_events_error code with the status message.
        if (status.isSuccess()) {
            // Toggle the added state.
            mGeofencesAdded = !mGeofencesAdded;
        } else {
            // Get the status code for the error and log it using a user-friendly message.
            String errorMessage = GeofenceErrorMessages.getErrorString(status.getStatusCode());
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error on handling geofence intent: " + errorMessage);
            }
            ObveFenError error = new ObveFenError(ObveFenError.Type.Unknown, "add_geofence_events_error", status.getStatusMessage());
            notifyError(error);
        }
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Request code 0 and an intent for defaultGeofenceServiceClass identify the PendingIntent,
        // so choosing another service class yields a different one.
        PendingIntent result;
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            result = mGeofencePendingIntent;
        } else {
            Intent intent = new Intent(context, defaultGeofenceServiceClass);
            // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when calling
            // addGeofences() and removeGeofences().
            result = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return result;
    }

    /**
     * The event ID becomes the request ID, which updateGeofenceEvents later matches against
     * eventsMap keys. getDelay is multiplied by 1000 and treated as seconds, so a delay of 30
     * gives a 30000 ms loitering delay. Each geofence watches exactly one transition: EXIT, DWELL,
     * or ENTER for any other trigger type.
     */
    private Geofence buildGeofenceWithType(GeofenceEvent event) {
        String eventID = event.getID();
        GeofenceEvent.TriggerType triggerType = event.getTriggerType();

        Geofence.Builder geofenceBuilder = new Geofence.Builder();

        // Set the request ID of the geofence. This is a string to identify this geofence.
        geofenceBuilder.setRequestId(eventID)
                .setCircularRegion(
                        event.getLatitude(),
                        event.getLongitude(),
                        (float) event.getRadius()
                )
                .setLoiteringDelay(event.getDelay() * 1000)
                // How quickly a transition is reported after it happens.
                .setNotificationResponsiveness(GEOFENCE_RESPONSIVE_NOTIFICATION_TIME)
                .setExpirationDuration(GEOFENCE_EXPIRATION_IN_MILLISECONDS);

        switch (triggerType) {
            case EXIT:
                geofenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
                break;

            case DWELL:
                geofenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL);
                break;
            default:
                geofenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);
                break;
        }
        return geofenceBuilder.build();
    }

    /**
     * Reports the capped list that getGeofenceEventsList returns, not the full sorted list.
     */
    private void notifyUpdated() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Geofence events list updated!");
        }
        if (listener != null) {
            listener.onGeofenceEventsUpdated(getGeofenceEventsList());
        }
    }

    /**
     * Only forwards to the current listener; with none set, the trigger is dropped after logging.
     */
    public void notifyEventTriggered(TriggeredEvent fTriggeredEvent) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Notify geofence event is triggered!");
        }
        if (listener != null) {
            listener.onGeofenceEventTriggered(fTriggeredEvent);
        }
    }

    private void notifyStarted() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Notify geofence service started!");
        }
        if (listener != null) {
            listener.onGeofenceServiceStarted();
        }
    }

    private void notifyStopped() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Notify geofence service stopped!");
        }
        if (listener != null) {
            listener.onGeofenceServiceStopped();
        }
    }

    /**
     * Errors reach the listener only when one is set; otherwise they appear only in the debug log.
     */
    private void notifyError(ObveFenError fError) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Notify geofence error! " + fError.getMessage());
        }
        if (listener != null) {
            listener.onError(fError);
        }
    }

    /**
     * These halves are the thresholds used by shouldFetchEventsListFromServer and, before the 200
     * m cap, by shouldRefreshEventsListWithLatestLocation.
     */
    public double getHalfFarthestDistance() {
        return farthestGeofenceEventDistance / 2;
    }

    public double getHalfAverageDistance() {
        return averageGeofenceEventDistance / 2;
    }

    /**
     * Writes one boolean to the shared geofence preferences file. apply() saves asynchronously, so
     * the value may reach disk after this returns.
     */
    private void updateSharedPreferencesStatus(String key, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.obvefen.geofence",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(key, value);

            editor.apply();
        }
    }

    /**
     * Stores the whole map as one JSON string under the events key that loadOfflineStatus reads
     * back.
     */
    private void saveGeofenceEventsMap() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.obvefen.geofence",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            final Gson gson = new Gson();
            String eventsString = gson.toJson(eventsMap);
            editor.putString("com.obvefen.geofence.events", eventsString);
            editor.apply();
        }
    }

    /**
     * Reads the started flag, debug mode, offline URL and saved events from the same file the
     * writers use. A missing events entry reads as an empty string, and a null parse result is
     * replaced by an empty map, so later code can rely on eventsMap being non-null.
     */
    private void loadOfflineStatus() {
        Type type;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.obvefen.geofence",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            isStarted = sharedPreferences.getBoolean(
                    "com.obvefen.geofence.started",
                    false);
            isDebugMode = sharedPreferences.getBoolean(
                    "com.obvefen.geofence.debugmode",
                    false);
            offlineGeofenceEventsURL = sharedPreferences.getString(
                    "com.obvefen.geofence.eventsurl",
                    null);

            String eventsString = sharedPreferences.getString(
                    "com.obvefen.geofence.events",
                    "");
            type = new TypeToken<Map<String, GeofenceEvent>>() {
            }.getType();
            eventsMap = new Gson().fromJson(eventsString, type);
            if (eventsMap == null) {
                eventsMap = new LinkedHashTreeMap<>();
            }
            // Each restored event gets its geofence back, so the two stay keyed by the same IDs.
            for (GeofenceEvent event : eventsMap.values()) {
                mGeofenceList.add(buildGeofenceWithType(event));
            }
        }
    }

    /**
     * Drops only the sorted list; eventsMap and the registered geofences stay. The next location
     * update sees an empty list, counts a retry and fetches.
     */
    public void resetEventList() {
        eventsList = new ArrayList<>();
    }

    /**
     * Counts of zero or less are ignored. A new count shapes getGeofenceEventsList at once and the
     * registered set at the next merge.
     */
    public void setEventsCount(int count) {
        if (count > 0) {
            eventsCount = count;
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format(Locale.US, "Geofence events count sets to: %d.", eventsCount));
            }
        }
    }

    /**
     * Accepts 0 through one hour inclusive; any other value keeps the current setting.
     */
    public void setLocationUpdateInterval(long interval) {
        if ((interval >= 0) && (interval <= DEFAULT_SLOWEST_LOCATION_UPDATE_INTERVAL)) {
            locationUpdateInterval = interval;
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format(Locale.US, "Geofence location update interval sets to: %d.", locationUpdateInterval));
            }
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Geofence location update interval sets failed! Will use system default value.");
            }
        }
    }

    /**
     * Same range and rule as setLocationUpdateInterval; it also takes effect only on the next
     * connection.
     */
    public void setFastestLocationUpdateInterval(long interval) {
        if ((interval >= 0) && (interval <= DEFAULT_SLOWEST_LOCATION_UPDATE_INTERVAL)) {
            fastestLocationUpdateInterval = interval;
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format(Locale.US, "Geofence fastest location update interval sets to: %d.", fastestLocationUpdateInterval));
            }
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Geofence fastest location update interval sets failed! Will use system default value.");
            }
        }
    }

    /**
     * Accepts -1 or more. With -1, the retry count, which starts at 0 and only grows, never
     * matches, so the service never stops on an empty list. With 0, the first empty update stops
     * it without fetching.
     */
    public void setDefaultRetryTimes(int times) {
        if (times < -1) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Geofence default retry times sets failed! Will use system default value.");
            }
        } else {
            defaultRetryTimes = times;
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format(Locale.US, "Geofence default retry times sets to: %d.", defaultRetryTimes));
            }
        }
    }

    /**
     * Accepts only GeofenceIntentService or a subclass; anything else is logged and the previous
     * class stays. The class is read whenever a new PendingIntent is built.
     */
    public void setCustomGeofenceService(Class fClass) {
        if (GeofenceIntentService.class.isAssignableFrom(fClass)) {
            defaultGeofenceServiceClass = fClass;
        } else {
            ObveFenError error = new ObveFenError("Please set a custom geofnece service only extends from com.obvefen.api.geofence.service.GeofenceIntentService!");
            Log.e(TAG, error.getMessage());
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Orders events nearest first; Float.compare gives a consistent order even for NaN distances.
     */
    private class GeofenceEventsComparator implements Comparator<GeofenceEvent> {

        @Override
        public int compare(GeofenceEvent event1, GeofenceEvent event2) {
            return Float.compare(event1.getDistance(), event2.getDistance());
        }
    }

    /**
     * doInBackground parses on a worker thread, reading lastLocation and writing the shared
     * destLocation, and onPostExecute merges the result on the main thread.
     */
    private class GenerateEventsListTask extends AsyncTask<JSONObject, Integer, List<GeofenceEvent>> {

        @Override
        protected List<GeofenceEvent> doInBackground(JSONObject... params) {
            return setGeofenceEventsList(params[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(List<GeofenceEvent> result) {
            updateCurrentEvents(result);
        }
    }
}

/*
 * Sends place requests, a nearby-places fetch and a check-in, through BaseController's HTTP
 * helpers and turns each JSON reply into callbacks on a listener that must implement
 * FromPlacesController. The request kind routes both URL building in baseURL and parsing in
 * onComplete. checkIn stores the target place id in a field that baseURL reads for the check-in
 * URL. Fetched places are cached in _latestPlaces, and a check-in reply also pushes the user's
 * points into Session and UserController.
 */
package com.obvefen.core.place;

import android.location.Location;
import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.api.place.data.CheckinResult;
import com.obvefen.api.place.data.Place;
import com.obvefen.core.Session;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.base.ResultStatus;
import com.obvefen.core.identity.UserController;
import com.obvefen.core.place.data.CheckInRequest;
import com.obvefen.core.place.data.Coordinates;
import com.obvefen.core.place.data.CorePlace;
import com.obvefen.core.place.results.CoreCheckinResult;
import com.obvefen.core.place.results.PlaceResult;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;
import com.obvefen.net.s2s.URLBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlacesController extends BaseController {

    private static final String TAG = "ObveFen.Place";

    /**
     * Callbacks for the results of place requests.
     */
    public interface FromPlacesController extends BaseController.CallbackFromController {
        void onPlacesFetched(List<Place> nearbyPlaces);

        void onCheckedIn(CheckinResult checkInResult);
    }

    /**
     * A new kind needs a branch in both baseURL and onComplete, or its request gets no URL and its
     * reply no callback.
     */
    public enum PLACE_KINDS implements RequestProcessor.KINDS {
        FETCH_PLACES,
        CHECKIN
    }

    /**
     * Holds the id from the latest checkIn; nothing resets it.
     */
    private String placeId;

    /**
     * Starts empty and is replaced by the list from each successful fetch; the same object is
     * handed to onPlacesFetched.
     */
    private List<Place> _latestPlaces;

    public PlacesController(BaseController.CallbackFromController manager) {
        super(manager);
        _latestPlaces = new ArrayList<>();
    }

    /**
     * Fetch nearby places around a given location.
     *
     * @param location     the location of the place of interest
     * @param radius       the radius of interest
     * @param placeLimit   maximum number of places needed
     * @param tappedAdUnit ad unit ID used to filter the places, may be null
     * @return a ObveFen error if the request could not be sent, null otherwise.
     */
    public ObveFenError fetchPlaces(Location location, int radius, int placeLimit, String tappedAdUnit) {
        ObveFenError error = null;
        if (location == null) {
            Log.e(TAG, "Failed! Please make sure to provide valid location.");
            error = new ObveFenError(ObveFenError.Type.InvalidState, ObveFenError.noLocationSpecified);
        } else if (radius < 1) {
            Log.e(TAG, "Failed! Radius needs to be > 1 to fetch places.");
            error = new ObveFenError(ObveFenError.Type.InvalidState, ObveFenError.radiusTooSmall);
        } else {
            Coordinates location_data = new Coordinates(location.getLatitude(), location.getLongitude(), radius, location.getAccuracy());

            Map<String, String> params = new HashMap<String, String>();
            // placeLimit is sent as given, with no range check.
            params.put("limit", String.valueOf(placeLimit));
            if (tappedAdUnit != null) {
                params.put("filter_by", tappedAdUnit);
            }
            // Locale.US keeps the decimal separator a dot in any device locale. For example,
            // latitude 52.52 becomes 52.5200000 with seven decimals.
            params.put("location[latitude]", String.format(Locale.US, "%.7f", location_data.getLatitude()));
            params.put("location[longitude]", String.format(Locale.US, "%.7f", location_data.getLongitude()));
            // The radius is written as a whole number with %d, unlike the other three values.
            params.put("location[radius]", String.format(Locale.US, "%d", location_data.getRadius()));
            params.put("location[accuracy]", String.format(Locale.US, "%.7f", location_data.getAccuracy()));

            // The reply is parsed later in onComplete under the FETCH_PLACES kind; a null return
            // here only means the inputs passed validation.
            getHttp(PLACE_KINDS.FETCH_PLACES, new HttpRequestBuilder(HttpClient.Method.GET).params(params).build());
        }

        return error;
    }

    @Override
    public void baseURL(URLBuilder builder, Map keepAround) {
        if (builder.getKind().equals(PLACE_KINDS.FETCH_PLACES)) {
            builder.url(":host/api/v1/apps/:appid/places");
        } else if (builder.getKind().equals(PLACE_KINDS.CHECKIN)) {
            // Uses placeId from the latest checkIn; if none was made, String.format puts the text
            // null into the path.
            builder.url(String.format(":host/api/v1/apps/:appid/places/%s/check_ins", placeId));
        }
    }

    /**
     * Check in current user at the place specified by placeid
     *
     * @param placeToCheckInto the place to check into
     * @return always null; failures are reported through the callback.
     */
    public ObveFenError checkIn(CorePlace placeToCheckInto) {
        // placeToCheckInto must be non-null. Its id is stored before posting so that baseURL can
        // build the check-in URL.
        this.placeId = placeToCheckInto.getID();
        CheckInRequest checkInData = new CheckInRequest(placeToCheckInto);
        postHttp(PLACE_KINDS.CHECKIN, new HttpRequestBuilder(HttpClient.Method.POST).body(checkInData).build());
        return null;
    }

    @Override
    public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
        // The listener cast sits outside the try, so a listener that does not implement
        // FromPlacesController throws ClassCastException here. With no listener the reply is
        // ignored entirely, including the point updates below.
        final FromPlacesController callback =
                _managerListener != null && _managerListener.get() != null ?
                        (FromPlacesController) _managerListener.get() : null;

        if (callback != null) {
            try {
                // Gson returns null for an empty body, which reaches the Malformed Json branch;
                // badly formed JSON instead throws and lands in the catch.
                Map raw = _gson.fromJson(response.getContent(), Map.class);

                if (raw != null) {
                    ResultStatus status = new ResultStatus(raw);
                    if (status.checkStatus() == true) {
                        if (kind == PLACE_KINDS.FETCH_PLACES) {
                            PlaceResult placesResult = PlaceResult.make(raw);
                            if (placesResult != null) {
                                // updateUserID runs before the cache is replaced; getPlaces later
                                // clears the cache when userIsChanged reports true.
                                updateUserID();
                                _latestPlaces = placesResult.getPlaces();
                                callback.onPlacesFetched(_latestPlaces);
                            } else {
                                callback.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", response.getContent()), response));
                            }
                        } else if (kind == PLACE_KINDS.CHECKIN) {
                            CoreCheckinResult checkInResult = CoreCheckinResult.make(raw);
                            if (checkInResult != null) {
                                // The success callback fires before the user check, so a reply
                                // without a user yields onCheckedIn followed by onFailure for the
                                // same response.
                                callback.onCheckedIn(checkInResult);

                                if (checkInResult.getUser() != null) {
                                    int points = checkInResult.getUser().getAvailablePoints();
                                    // The new available points go to Session first. Then, when a
                                    // UserController exists, they go to it as a delta map with
                                    // available_points and test_points.
                                    Session.getSession().updateCurrentUser(points);
                                    if (UserController.getInstance() != null) {
                                        Map<String, Object> deltas = new HashMap<>();
                                        deltas.put("available_points", points);
                                        deltas.put("test_points", checkInResult.getUser().getTestPoints());
                                        UserController.getInstance().updateCurrentUserWithDeltas(deltas);
                                    }
                                } else {
                                    callback.onFailure(new ObveFenError(String.format("Cannot get user from result %s", response.getContent()), response));
                                }
                            } else {
                                callback.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", response.getContent()), response));
                            }
                        }
                    } else {
                        // Errors takes the code and message from status.errors and falls back to
                        // status.error for the raw map.
                        Errors err = new Errors(status.error, status.errors);
                        callback.onFailure(new ObveFenError(ObveFenError.Type.ServerError, err.getCode(), err.getMessage(), err.getRaw(), response));
                    }
                } else {
                    callback.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]", response.getContent()), response));
                }

            } catch (Exception e) {
                // Any exception in parsing, in building results, or thrown by the listener's own
                // callbacks ends up here as a generic failure.
                callback.onFailure(new ObveFenError("Places Response Failed", response));
            }
        }
    }

    @Override
    public void onRequestFailed(ObveFenError error) {
        // Same listener lookup as onComplete; the error is passed on unchanged.
        final FromPlacesController callback =
                _managerListener != null && _managerListener.get() != null ?
                        (FromPlacesController) _managerListener.get() : null;
        if (callback != null) {
            callback.onFailure(error);
        }
    }

    /**
     * Reads a server error reply. The code and message come only from the errors map, while error
     * serves only as the raw fallback.
     */
    private static class Errors {

        private final Map<String, Object> error;
        private final Map<String, Object> errors;

        public Errors(Map<String, Object> error, Map<String, Object> errors) {
            this.error = error;
            this.errors = errors;
        }

        public String getCode() {
            // A code that is present but not a String fails the cast.
            return errors != null && errors.get("code") != null ? (String) errors.get("code") : "Unknown code";
        }

        public String getMessage() {
            String message = "UNKNOWN issue";
            if (errors != null) {
                if (errors.get("message") != null) {
                    message = (String) errors.get("message");
                } else if (errors.get("check_in") != null) {
                    // Example: check_in {place: closed, time: too soon} gives " place closed, time
                    // too soon". The first entry has an empty prefix and each later one starts
                    // with a comma, in the map's iteration order. An empty check_in map leaves an
                    // empty message rather than UNKNOWN issue.
                    Map<String, Object> check_in = (Map<String, Object>) errors.get("check_in");

                    message = "";
                    for (Map.Entry<String, Object> e : check_in.entrySet()) {
                        message = message + String.format("%s %s %s", (message.length() > 0 ? "," : ""), e.getKey(), e.getValue());
                    }
                }
            }
            return message;
        }

        public Map<String, Object> getRaw() {
            // errors wins whenever it is non-null, even when error is also set.
            return errors != null ? errors : error;
        }
    }

    /**
     * Get the latest places from the last fetch.
     */
    public List<Place> getPlaces() {
        // Clearing empties the same list object earlier passed to onPlacesFetched, and the caller
        // gets that live list, not a copy.
        if (userIsChanged()) {
            _latestPlaces.clear();
        }
        return _latestPlaces;
    }
}

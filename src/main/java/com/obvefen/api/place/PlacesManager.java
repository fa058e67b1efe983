package com.obvefen.api.place;

import android.location.Location;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.place.data.CheckinResult;
import com.obvefen.api.place.data.Place;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.place.PlacesController;
import com.obvefen.core.place.data.CorePlace;

import java.util.Collections;
import java.util.List;

/**
 * ObveFen implementation of a places interface.
 */
public class PlacesManager extends BaseManager implements PlacesController.FromPlacesController {

    private static final String TAG = "ObveFen.Place";
    /**
     * Used by the single-argument fetchPlaces.
     */
    private static final int DEFAULT_LIMIT = 100;
    /**
     * Used by the single-argument fetchPlaces, together with a null adUnitID.
     */
    private static final int DEFAULT_RADIUS = 150;

    private static PlacesManager instance;

    /**
     * Lazily creates one shared instance on first call.
     */
    public static PlacesManager getInstance() {
        if (instance == null) {
            instance = new PlacesManager();
        }

        return instance;
    }

    private final PlacesController _placesController;
    private PlacesManager() {
        _placesController = new PlacesController(this);
    }

    /**
     * Wrapper for {@link #fetchPlaces(android.location.Location, int, int, String)} with default params.
     *
     * @param location Current location of the user.
     * @return An error object representing any error occurred while fetching the places.
     */
    public ObveFenError fetchPlaces(Location location) {
        return _placesController.fetchPlaces(location, DEFAULT_RADIUS, DEFAULT_LIMIT, null);
    }

    /**
     * Fetch places.
     *
     * @param location Current location of the user.
     * @param radius   Radius for searching new places.
     * @param limit    Limit of new places to fetch.
     * @param adUnitID Filter the places for checking by adUnitID. Send a <code>null</code> to ignore.
     * @return An error object representing any error occurred while fetching the places.
     */
    public ObveFenError fetchPlaces(Location location, int radius, int limit, String adUnitID) {
        return _placesController.fetchPlaces(location, radius, limit, adUnitID);
    }

    /**
     * Get the list of places cached from the last fetchPlaces.
     *
     * @return The list of {@link Place} objects.
     */
    public List<Place> getPlaces() {
        // This is a read-only view, so callers cannot change the controller's list. Later changes
        // to that list still show through.
        return Collections.unmodifiableList(_placesController.getPlaces());
    }

    /**
     * Checkin for the user at a place using the Places object.
     *
     * @param place Place of checkin.
     * @return An error object representing any error occurred while checking in.
     */
    public ObveFenError checkIn(Place place) {
        // Only CorePlace instances are accepted. Any other Place implementation throws
        // ClassCastException.
        return _placesController.checkIn((CorePlace) place);
    }

    @Override
    public void onPlacesFetched(final List<Place> places) {
        // The callback is posted to the handler so the listener runs on the handler's thread, not
        // the controller's.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // With no listener set, or one that get() returns as null, the event is dropped.
                if (PlacesManager.this._developerListener != null && PlacesManager.this._developerListener.get() != null) {
                    ((PlacesListener)PlacesManager.this._developerListener.get()).onPlacesFetched(Collections.<Place>unmodifiableList(places));
                }
            }
        });
    }

    @Override
    public void onCheckedIn(final CheckinResult checkinResult) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (PlacesManager.this._developerListener != null && PlacesManager.this._developerListener.get() != null) {
                    ((PlacesListener)PlacesManager.this._developerListener.get()).onCheckedIn(checkinResult);
                }
            }
        });
    }

    @Override
    public void onFailure(final ObveFenError error) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // With no listener set, or one that get() returns as null, the error is dropped.
                if (PlacesManager.this._developerListener != null && PlacesManager.this._developerListener.get() != null) {
                    PlacesListener listener = (PlacesListener)PlacesManager.this._developerListener.get();
                    listener.onFailure(error);
                }
            }
        });
    }
}

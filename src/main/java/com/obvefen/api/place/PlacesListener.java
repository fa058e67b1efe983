package com.obvefen.api.place;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.place.data.CheckinResult;
import com.obvefen.api.place.data.Place;
import com.obvefen.core.base.BaseManager;

import java.util.List;

/**
 * Represents interface for dispatching events from {@link PlacesManager}.
 */
public interface PlacesListener extends BaseManager.CallbackFromManager {
    /**
     * Get the list of places associated with the fetchPlaces from ObveFen servers.
     *
     * @param places The list of {@link Place} objects.
     */
    public void onPlacesFetched(List<Place> places);

    /**
     * Checked in successfully at place.
     * Callback with {@link com.obvefen.api.place.data.CheckinResult}.
     *
     * @param checkinResult the place of checkin
     */
    public void onCheckedIn(CheckinResult checkinResult);

    /**
     * Use to receive error messages.
     *
     * @param error the error that occurred
     */
    @Override
    public void onFailure(ObveFenError error);
}

/*
 * Fetches places near a fixed downtown location, checks in at the nearest one and waits for the
 * points to be credited, then expects a second check-in to fail. A separate test checks the errors
 * returned at once for bad arguments. Results and failures both arrive on the Places listener,
 * which records onFailure here so the repeat check-in can be asserted.
 */
package com.obvefen.api.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.obvefen.SdkTestBase;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.place.data.CheckinResult;
import com.obvefen.api.place.data.Place;
import com.obvefen.core.UserImpl;

import org.junit.Test;

import java.util.List;

public class PlacesManagerTest extends SdkTestBase {

    static class Places implements PlacesListener {
        volatile List<Place> places;
        volatile CheckinResult checkedIn;
        volatile ObveFenError failure;

        @Override
        public void onPlacesFetched(List<Place> places) {
            this.places = places;
        }

        @Override
        public void onCheckedIn(CheckinResult checkinResult) {
            checkedIn = checkinResult;
        }

        @Override
        public void onFailure(ObveFenError error) {
            failure = error;
        }
    }

    private final Places places = new Places();

    /**
     * A GPS fix with 10 m accuracy, used for both the fetch and the argument checks.
     */
    private static Location downtown() {
        final Location location = new Location("gps");
        location.setLatitude(40.7507);
        location.setLongitude(-73.9973);
        location.setAccuracy(10);
        return location;
    }

    @Test
    public void fetchNearbyPlacesAndCheckIn() throws Exception {
        final PlacesManager manager = PlacesManager.getInstance();
        manager.setListener(places);
        signUp();
        assertNull(manager.fetchPlaces(downtown(), 10000, 10, null));
        await(() -> places.places != null);
        assertEquals(2, places.places.size());
        // The first place returned is expected to be the nearest: ID "1101", under 50 away and
        // CHECKABLE.
        final Place nearest = places.places.get(0);
        assertEquals("1101", nearest.getID());
        assertTrue(nearest.getDistance() < 50);
        assertEquals(Place.CheckinStatus.CHECKABLE, nearest.getCheckinStatus());

        assertNull(manager.checkIn(nearest));
        await(() -> places.checkedIn != null);
        // A successful check-in brings the user's available points to 25, and the cast to UserImpl
        // is needed to read them.
        await(() -> ((UserImpl) ObveFen.getInstance().getUser()).getAvailablePoints() == 25);

        // Checking in again at the same place ends in onFailure with already_checked_in, not in a
        // second onCheckedIn.
        manager.checkIn(nearest);
        await(() -> places.failure != null);
        assertTrue(places.failure.toString().contains("already_checked_in"));
    }

    @Test
    public void locationAndRadiusAreRequired() {
        final PlacesManager manager = PlacesManager.getInstance();
        // A null location or a zero radius is refused at once with the matching ObveFenError text.
        assertTrue(manager.fetchPlaces(null, 100, 10, null).toString().contains(ObveFenError.noLocationSpecified));
        assertTrue(manager.fetchPlaces(downtown(), 0, 10, null).toString().contains(ObveFenError.radiusTooSmall));
    }
}

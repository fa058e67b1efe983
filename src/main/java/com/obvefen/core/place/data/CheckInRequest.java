package com.obvefen.core.place.data;

/**
 * <code>CheckInRequest</code> objects are only created when the user agrees to check into a CorePlace within
 * the radius of precision that they are currently in and someone requests a checkInAtPlaceID.
 */
public class CheckInRequest {

    protected CheckinEvent check_in;

    /**
     * Create a new CheckInRequest from the check-in of a <code>CorePlace</code>.
     *
     * @param place CorePlace within range that they want to make a request for
     */
    public CheckInRequest(CorePlace place) {
        // Keeps the place's check-in event as is; it is null when the place data had no "check_in"
        // map.
        check_in = place.getCheckIn();
    }

}

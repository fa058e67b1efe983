package com.obvefen.api.place.data;

/**
 * Exposes properties of a place.
 *
 * Note: Although a place can serve as a return object for a list of items returned by the server, all properties
 * are specific to each merchant. For this reason, results cannot be persisted for longer time periods.
 */
public interface Place {
    /**
     * Each constant pairs a prior check-in or block state with whether the user is within range,
     * and the point notes rank earnings only loosely rather than give amounts. Reordering the
     * constants changes ordinal() and compareTo() results, so any code that sorts or stores these
     * by position would change with it. A new constant also has to be handled wherever the enum is
     * switched over.
     */
    public enum CheckinStatus {
        /**
         * Ready for check in, at location. + HIGH points
         */
        CHECKABLE,
        /**
         * Has already checked in to this location, at the location again. + MED points
         */
        ALREADYCHECKEDIN_CHECKABLE,
        /**
         * Has already checked in to this location, not at location. + LOW points
         */
        ALREADYCHECKEDIN_TOOFAR,
        /**
         * Blocked by moderator, but at location. - NO points
         */
        BLOCKED_CHECKABLE,
        /**
         * Blocked by moderator, user not at location. - NO points
         */
        BLOCKED_TOOFAR,
        /**
         * maxuserpointed limit hit but is checkable at location. - LOWER points
         */
        BLOCKED_LIMITHIT,
        /**
         * User not at location. Escape case. - NO points
         */
        TOOFAR,
        /**
         * There is no maxuserpointed limit or user has not checked in before.
         * Location is likely not blocked and not suspect of the other cases. + similar points
		 */
        NOT_CHECKABLE
    }

    /**
     * (If merchant is not-null) Merchant ID.
     */
    public String getID();
    /**
     * (If merchant is not-null) Merchant name.
     */
    public String getName();
    /**
     * (If merchant is not-null) Merchant address.
     */
    public String getAddress();
    /**
     * Merchant state.
     */
    public String getState();
    /**
    * Merchant city.
    */
    public String getCity();
    /**
    * Merchant full address.
    */
    public String getFullAddress();
    /**
     * Merchant latitude.
     */
    public double getLat();
    /**
     * Merchant longitude.
     */
    public double getLng();
    /**
     * Merchant icon image URL.
     */
    public String getIcon();
    /**
     * Checkin status, provided when a merchant is referenced by a campaign. Allows for developer to understand how much a user can earn at a given merchant. Helps visualization of campaign results on a map.
     */
    public CheckinStatus getCheckinStatus();
    /**
     * Boolean value representing whether or not a merchant is currently promoted by a campaign.
     */
    public boolean isPromoted();
    /**
     * Distance, if provided in request, between user's location and merchant.
     */
    public int getDistance();
    /**
     * Distance, in human readable format w/ unit (ft, mi, etc.), if provided in request, between user's location and merchant.
     */
    public String getDistanceLabel();
    /**
     * Distance at which check-in is accepted based on user's location. The distance is expressed in meters and is compared to the distance property described above.
     */
    public int getAcceptedDistance();

    /**
     * Points: For user location reference
     * (if unlocked) how many points the merchant is worth for the user
     * (if locked) how many points the merchant was worth prior to locking
     */
    public int getPoints();
    /**
     * Seconds remaining to unlock the place. Only submitted when place is locked.
     */
    public long getUnlockTime();
}

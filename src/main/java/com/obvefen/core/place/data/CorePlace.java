/*
 * Turns a raw response map into a Place. The constructor removes each top-level key it knows and
 * converts it through Util helpers, with 0 or false as fallbacks. It builds the nested location
 * and check-in from their sub-maps and keeps the remaining map as read-only extras. String getters
 * turn null into "", and the location getters read from the nested PlaceLocation.
 */
package com.obvefen.core.place.data;

import com.google.gson.Gson;
import com.obvefen.api.place.data.Place;
import com.obvefen.core.Util;

import java.util.Collections;
import java.util.Map;

/**
 * Core representation of a Place.
 */
public class CorePlace implements Place {

    private static Gson _gson = new Gson();
    /**
     * This field caches the last status decoded by getCheckinStatus, and it is returned unchanged
     * when the state string matches no case.
     */
    private CheckinStatus checkinStatus = CheckinStatus.NOT_CHECKABLE;

    private String id;
    private String name;
    private String state;
    private String can_check_in_again_at;
    private int distance;
    private String distance_label;
    private int accepted_distance;
    private boolean promoted;
    private int points;
    private String icon;
    private PlaceLocation location;
    private CheckinEvent check_in;
    private Map extras;

    /**
     * Constructs CorePlace.
     */
    public CorePlace() {
    }

    /**
     * Constructs CorePlace instances from map of values.
     *
     * @param raw map of values
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CorePlace(Map raw) {
        id = Util.makeID(raw.remove("id"));
        name = (String) raw.remove("name");
        state = (String) raw.remove("state");
        // The value passes through Util.intValue with fallback 0 and is stored as decimal text, so
        // getUnlockTime can parse it back. For example, 1500 becomes "1500" and then 1500L, and a
        // missing key becomes "0".
        can_check_in_again_at = String.valueOf(Util.intValue(raw.remove("can_check_in_again_at"), 0));
        distance = Util.intValue(raw.remove("distance"), 0);
        distance_label = (String) raw.remove("distance_label");
        accepted_distance = Util.intValue(raw.remove("accepted_distance"), 0);
        promoted = Util.booleanValue(raw.remove("promoted"), false);
        points = Util.intValue(raw.remove("points"), 0);
        icon = (String)raw.remove("icon");

        // Here the nested maps are read with get rather than remove, so they also stay in extras.
        // The key removals inside PlaceLocation and CheckinEvent still change those nested maps.
        location = PlaceLocation.make((Map) raw.get("location"));
        check_in = CheckinEvent.make((Map) raw.get("check_in"));

        // The map is wrapped as an unmodifiable view, so it still reflects raw itself and is not a
        // copy.
        extras = Collections.unmodifiableMap(raw);
    }

    /** {@inheritDoc} */
    @Override
    public String getID() {
        return optString(id);
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return optString(name);
    }

    /** {@inheritDoc} */
    @Override
    public CheckinStatus getCheckinStatus() {
        // A switch on a null String throws, so null is first mapped to "", which matches no case.
        String state = optString(this.state);
        switch (state) {
            case "checkable":
                checkinStatus = CheckinStatus.CHECKABLE;
                break;
            case "alreadycheckedin_checkable":
                checkinStatus = CheckinStatus.ALREADYCHECKEDIN_CHECKABLE;
                break;
            case "alreadycheckedin_toofar":
                checkinStatus = CheckinStatus.ALREADYCHECKEDIN_TOOFAR;
                break;
            case "blocked_checkable":
                checkinStatus = CheckinStatus.BLOCKED_CHECKABLE;
                break;
            case "blocked_toofar":
                checkinStatus = CheckinStatus.BLOCKED_TOOFAR;
                break;
            case "blocked_limithit":
                checkinStatus = CheckinStatus.BLOCKED_LIMITHIT;
                break;
            case "toofar":
                checkinStatus = CheckinStatus.TOOFAR;
                break;
        }
        // An unrecognised or empty state leaves the previously cached value, which is
        // NOT_CHECKABLE on a fresh instance.
        return checkinStatus;
    }

    /** {@inheritDoc} */
    @Override
    public long getUnlockTime() {
        return optLong(can_check_in_again_at);
    }

    /** {@inheritDoc} */
    @Override
    public int getDistance()
    {
        return distance;
    }

    /** {@inheritDoc} */
    @Override
    public String getDistanceLabel() {
        return optString(distance_label);
    }

    /** {@inheritDoc} */
    @Override
    public int getAcceptedDistance() {
        return accepted_distance;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isPromoted() {
        return promoted;
    }

    /** {@inheritDoc} */
    @Override
    public int getPoints() {
        return points;
    }

    /** {@inheritDoc} */
    @Override
    public String getIcon() {
        return optString(icon);
    }

    /** {@inheritDoc} */
    @Override
    public double getLat() {
        // location is null when the raw map had no "location" map, so the lat, lng, address, city
        // and state getters need a place built with one.
        return location.lat;
    }

    /** {@inheritDoc} */
    @Override
    public double getLng() {
        return location.lng;
    }

    /** {@inheritDoc} */
    @Override
    public String getAddress() {
        return optString(location.address);
    }

    /** {@inheritDoc} */
    @Override
    public String getCity() {
        return optString(location.city);
    }

    /** {@inheritDoc} */
    @Override
    public String getState() {return optString(location.state);}

    public CheckinEvent getCheckIn() {
        return check_in;
    }


    /** {@inheritDoc} */
    @Override
    public String getFullAddress() {
        // The address, city and location state are joined with ", ". For example, "1 Main",
        // "Springfield" and an absent state give "1 Main, Springfield, ".
        return getAddress() + ", " + getCity() + ", " + getState();
    }

    private String optString(String value) {
        return value == null ? "" : value;
    }

    private long optLong(String value) {
        // A null value, as on an instance made with the no-argument constructor, gives 0.
        return value != null ? Long.parseLong(value) : 0;
    }


    /**
     * Holds the coordinates and address parts taken from the nested "location" map.
     */
    private static class PlaceLocation {
        public double lat;
        public double lng;
        public String address;
        public String city;
        public String state;

        @SuppressWarnings({"unchecked", "rawtypes"})
        public PlaceLocation(Map raw){
            lat = asDouble(raw.remove("lat"));
            lng = asDouble(raw.remove("lng"));
            address = (String)raw.remove("address");
            city = (String)raw.remove("city");
            state = (String)raw.remove("state");
        }

        /**
         * Only Double and String inputs are converted. For example, "12.5" gives 12.5, while null
         * or any other type, such as an Integer 12, gives 0.
         */
        private double asDouble(Object dbl) {
            if (dbl != null) {
                if (dbl instanceof Double) {
                    return ((Double)dbl).doubleValue();
                } else if (dbl instanceof String) {
                    return Double.parseDouble((String)dbl);
                }
            }
            return 0;
        }

        static PlaceLocation make(Map raw) {
            return raw == null ? null : new PlaceLocation(raw);
        }

    }

    /**
     * A null map yields null rather than an empty place.
     */
    public static Place make(Map raw) {
        return raw == null ? null : new CorePlace(raw);
    }

}

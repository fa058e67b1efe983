package com.obvefen.core.place.results;

import com.obvefen.api.place.data.Place;
import com.obvefen.core.place.data.CorePlace;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Object representing a serialized places response.
 *
 */
public class PlaceResult {

    List<Place> places = new LinkedList<Place>();

    /**
     * Constructs PlaceResult instances from map of serialized object values.
     *
     * @param raw map of values
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public PlaceResult(Map raw) {
        // Requires "places" to be a list of maps; if the key is missing, the loop throws. The key
        // is removed from raw.
        List<Map> plcs = (List<Map>)raw.remove("places");
        for (Map plc : plcs) {
            // A null element adds a null entry, because CorePlace.make returns null for null.
            places.add(CorePlace.make(plc));
        }
    }

    /**
     * Gets a copy of the list of <code>Place</code> objects in this result.
     *
     * @return list of Place objects
     */
    public List<Place> getPlaces() {
         // Returns a new ArrayList on each call, so callers can change it without affecting this
         // result.
         return places != null ? new ArrayList<Place>(places) : new ArrayList<Place>();
    }

    /**
     * Internal usage method for creating PlaceResult instances from map of values.
     *
     * @param raw map of serialized PlaceResult
     * @return initialized PlaceResult or null
     */
    public static PlaceResult make(Map raw) {
        return raw == null ? null : new PlaceResult(raw);
    }

}

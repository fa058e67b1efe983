/*
 * Builds a check-in record from a raw map. Each known key is removed from the map as it is read,
 * so the caller's map no longer holds them afterwards. Only the place id, the state and the
 * re-check-in time are exposed, and make turns a null map into a null result.
 */
package com.obvefen.core.place.data;

import com.obvefen.core.Util;

import java.util.Map;

/**
 * The CheckinEvent representation.
 */
public class CheckinEvent {
    private String place_id;
    private String venue_id;
    private String creative_id;
    private String state;
    private int distance;
    private String can_check_in_again_at;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public CheckinEvent(Map raw){
        place_id = Util.makeID(raw.remove("place_id"));
        venue_id = Util.makeID(raw.remove("venue_id"));
        creative_id = Util.makeID(raw.remove("creative_id"));
        state = (String) raw.remove("state");
        // A missing distance falls back to 0 through Util.intValue.
        distance = Util.intValue(raw.remove("distance"), 0);
        can_check_in_again_at = (String) raw.remove("can_check_in_again_at");
    }

    public String getID() {
        return place_id;
    }

    public String getState() {
        return state;
    }

    public String getCanCheckinAgainAt() {
        return can_check_in_again_at;
    }

    public static CheckinEvent make(Map raw) {
        return raw == null ? null : new CheckinEvent(raw);
    }
}

/*
 * Parses places from Gson maps with CorePlace.make and checks how the state field maps to a
 * CheckinStatus and how the promoted flag defaults.
 */
package com.obvefen.core.place.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;
import com.obvefen.api.place.data.Place;
import com.obvefen.api.place.data.Place.CheckinStatus;

import org.junit.Test;

import java.util.Map;

public class CorePlaceTest {

    private static CheckinStatus status(String state) {
        // The state is spliced into the JSON as given, so callers pass a quoted string or the
        // literal null.
        final Map raw = new Gson().fromJson("{\"promoted\":false,\"state\":" + state + "}", Map.class);
        final Place place = CorePlace.make(raw);
        return place.getCheckinStatus();
    }

    @Test
    public void placeStates() {
        assertEquals(CheckinStatus.CHECKABLE, status("\"checkable\""));
        assertEquals(CheckinStatus.ALREADYCHECKEDIN_CHECKABLE, status("\"alreadycheckedin_checkable\""));
        assertEquals(CheckinStatus.ALREADYCHECKEDIN_TOOFAR, status("\"alreadycheckedin_toofar\""));
        assertEquals(CheckinStatus.BLOCKED_CHECKABLE, status("\"blocked_checkable\""));
        assertEquals(CheckinStatus.BLOCKED_TOOFAR, status("\"blocked_toofar\""));
        assertEquals(CheckinStatus.BLOCKED_LIMITHIT, status("\"blocked_limithit\""));
        assertEquals(CheckinStatus.TOOFAR, status("\"toofar\""));
        // An unrecognized state gives the same status as a null state.
        assertEquals(status("null"), status("\"closed\""));
    }

    @Test
    public void aPlaceWithoutPromotionFlagIsNotPromoted() {
        // A place without a promoted field reads as not promoted.
        assertFalse(CorePlace.make(new Gson().fromJson("{\"name\":\"Shop\"}", Map.class)).isPromoted());
    }
}

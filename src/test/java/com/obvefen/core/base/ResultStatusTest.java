/*
 * Checks how ResultStatus reads a Gson-parsed reply map in three cases: an ok status, an error
 * status with its errors map, and a reply with no status field at all.
 */
package com.obvefen.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Map;

public class ResultStatusTest {

    private static Map parse(String json) {
        return new Gson().fromJson(json, Map.class);
    }

    @Test
    public void okTakesStatusOutOfTheReply() {
        final Map raw = parse("{\"status\":\"ok\",\"user\":{}}");
        final ResultStatus status = new ResultStatus(raw);
        assertTrue(status.checkStatus());
        assertFalse(status.isError());
        // The constructor changes the caller's map: the status key is removed, and the rest of the
        // payload stays in place.
        assertFalse(raw.containsKey("status"));
        // An ok reply gets an empty errors map, not null, unlike the reply without a status below.
        assertTrue(status.errors.isEmpty());
    }

    @Test
    public void errorKeepsItsErrors() {
        final ResultStatus status = new ResultStatus(parse("{\"status\":\"error\",\"errors\":{\"code\":\"x\"}}"));
        assertTrue(status.isError());
        assertFalse(status.checkStatus());
        assertEquals("x", status.errors.get("code"));
    }

    @Test
    public void noStatusIsUnknown() {
        final ResultStatus status = new ResultStatus(parse("{\"access_token\":\"t\"}"));
        // With no status key, the status reads unknown, the reply is not an error, and errors
        // stays null.
        assertEquals("unknown", status.status);
        assertFalse(status.isError());
        assertNull(status.errors);
    }
}

/*
 * Splits the status, error and errors entries off a decoded response map so callers can test for
 * "ok" or "error".
 */
package com.obvefen.core.base;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This will be use to determine the status and various error handling for results from the calls.
 */
public class ResultStatus {

    private final Map raw;

    public final String status;
    public final Map<String, Object> error;
    public final Map<String, Object> errors;

    public ResultStatus(Map raw) {

        // A read-only view of the same map, so the removals below and any later ones by callers
        // show through getRaw.
        this.raw = Collections.unmodifiableMap(raw);

        // Without status, status becomes "unknown" and both maps stay null; with it, absent error
        // maps become empty HashMaps.
        if ( raw.get("status") == null) {
            status = "unknown";
            error = null;
            errors = null;
        } else {
            status = (String)raw.remove("status");
            error = (raw.get("error") != null) ? (Map<String,Object>)raw.remove("error") : new HashMap<String, Object>();
            errors = (raw.get("errors") != null) ? (Map<String,Object>) raw.remove("errors") : new HashMap<String, Object>();
        }

    }

    public boolean checkStatus () {
        return ((status != null) && status.equals("ok"));
    }

    public Map<String,Object> getRaw() {
        return raw;
    }

    public boolean isError() {
        return (status != null) && status.equals("error");
    }
}

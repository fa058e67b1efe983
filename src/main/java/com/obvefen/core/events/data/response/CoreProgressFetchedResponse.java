/*
 * A progress-fetched reply that adds nothing to the base event response; make returns null for a
 * null map instead of constructing one.
 */
package com.obvefen.core.events.data.response;

import com.obvefen.api.events.data.ProgressFetchedResponse;

import java.util.Map;

public class CoreProgressFetchedResponse extends CoreEventsResponse implements ProgressFetchedResponse {

    public static CoreProgressFetchedResponse make(Map raw) {
        return (raw == null ? null : new CoreProgressFetchedResponse(raw));
    }

    public CoreProgressFetchedResponse(Map raw) {
        super(raw);
    }
}

/*
 * Progress result; it adds nothing to the common event response fields.
 */
package com.obvefen.api.events.data;

public interface ProgressFetchedResponse extends EventsResponse {
}

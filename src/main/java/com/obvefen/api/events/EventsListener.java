/*
 * Callbacks a developer registers to receive behavior progress, the response to a posted event, or
 * the error from either request.
 */
package com.obvefen.api.events;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.events.data.EventPostedResponse;
import com.obvefen.api.events.data.ProgressFetchedResponse;
import com.obvefen.core.base.BaseManager;

public interface EventsListener extends BaseManager.CallbackFromManager {

  void onProgressFetched(ProgressFetchedResponse response);
  void onEventPosted(EventPostedResponse response);
  void onFailure(ObveFenError error);
}

/*
 * Posted-event result adding deltas, raised notifications and a user's available points and tier
 * to the common response fields.
 */
package com.obvefen.api.events.data;

import com.obvefen.api.common.data.notification.Notification;

import java.util.List;
import java.util.Map;

public interface EventPostedResponse extends EventsResponse {
  public static interface User {
    int getAvailablePoints();
    String getTier();
  }

  Map getDeltas();
  List<Notification> getNotifications();
  User getUser();
}

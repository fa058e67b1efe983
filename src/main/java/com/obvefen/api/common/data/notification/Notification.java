package com.obvefen.api.common.data.notification;

import java.util.Map;

/**
 * A Notification represents a piece of communication from ObveFen to the user
 */
public interface Notification {

  /**
   * The Action represents what the notification asks the app to do
   */
  interface Action {
    /**
     * Kind of action requested; the value set is not fixed by this interface.
     */
    String getActionType();
    String getUrl();
    Object getPayload();
    String getMessage();
  }

  String getID();
  String getBehaviorName();
  Object getData();
  String getType();
  Action getAction();
  String getCampaignID();
  /**
   * Fields beyond the named getters; key meanings and value types are not declared here.
   */
  Map<String, Object> getExtras();
}

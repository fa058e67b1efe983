/*
 * Fields shared by both event responses: available points, behaviors keyed by string, and extra
 * values.
 */
package com.obvefen.api.events.data;

import com.obvefen.api.common.data.behavior.Behavior;

import java.util.Map;

/**
 * Data class for EventsResponse
 *
 */


public interface EventsResponse  {
  public int getAvailablePoints();
  public Map<String, Behavior> getBehaviors();
  public Map<String, Object> getExtras();
}

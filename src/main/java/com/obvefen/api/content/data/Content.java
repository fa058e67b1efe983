package com.obvefen.api.content.data;

import java.util.Map;

/**
 * Represents a unit of Content within ObveFen
 *
 */

public interface Content
{
  /**
   *
   * The types of State for a given Piece of Contents.
   *
   */
  public static enum ContentState {
    LIVE,
    PREVIEW,
    UNKNOWN;
  }

  String getID();
  String getName();
  /**
   * Times are plain strings; their format is not fixed here.
   */
  String getCreatedTime();
  String getUpdatedTime();
  String getDescription();
  Map<String, Object> getMetadata();
  int getWeight();
  String getExternalID();
  String getImageURL();
  ContentState getState();
  String getExpiresTime();
  String getType();
}

/*
 * Item builder subtype that adds no fields or behavior to EventItemBuilder.
 */
package com.obvefen.api.events.data.builders.activity;

import com.obvefen.api.events.data.builders.base.EventItemBuilder;

public class ActivityItemBuilder extends EventItemBuilder {

  public ActivityItemBuilder()
  {
    super();
  }

}

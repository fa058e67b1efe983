/*
 * Event builder whose build returns an ActivityEvent backed by CoreActivityEvent; its event type
 * field stays BaseEvent because only the base constructor sets it.
 */
package com.obvefen.api.events.data.builders.activity;

import com.obvefen.api.events.data.builders.base.EventBuilder;
import com.obvefen.api.events.data.events.activity.ActivityEvent;
import com.obvefen.core.events.data.request.CoreActivityEvent;

public class ActivityEventBuilder extends EventBuilder<ActivityEventBuilder>
{
  public ActivityEventBuilder(String eventName)
  {
    super(eventName);
  }

  public ActivityEvent build()
  {
    return new CoreActivityEvent(this);
  }


}

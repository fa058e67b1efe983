/*
 * Builds an activity event from an ActivityEventBuilder, reusing every base event field and
 * reporting the ActivityEvent type.
 */
package com.obvefen.core.events.data.request;

import com.obvefen.api.events.EventsManager;
import com.obvefen.api.events.data.builders.activity.ActivityEventBuilder;
import com.obvefen.api.events.data.events.activity.ActivityEvent;

public class CoreActivityEvent extends CoreEvent implements ActivityEvent {

    public CoreActivityEvent(ActivityEventBuilder builder) {
        super(builder);
        // Overwrites the BaseEvent default set by the parent's field initializer, so the stored
        // type also reads ActivityEvent.
        _type = EventsManager.EventType.ActivityEvent;
    }

    @Override
    public EventsManager.EventType getType() {
        return EventsManager.EventType.ActivityEvent;
    }
}

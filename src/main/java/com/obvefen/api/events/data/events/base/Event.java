package com.obvefen.api.events.data.events.base;

import com.obvefen.api.events.EventsManager;

import java.util.List;
import java.util.Map;

/**
 * An event the app posts: its name and items.
 */
public interface Event {

    EventsManager.EventType getType();

    String getEventName();

    List<EventItem> getItems();

    /**
     * What the request must keep for its URL: the campaign id or permalink, when given.
     */
    Map<String, Object> keepAround();

    /**
     * The items as they are posted.
     */
    List<Map> makeItemsList();
}

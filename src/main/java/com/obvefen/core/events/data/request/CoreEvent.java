/*
 * Holds an event's name, optional campaign ID, permalink and item list, all copied from an
 * EventBuilder at construction. keepAround gathers the campaign ID and permalink into a fresh map,
 * and makeItemsList turns each item into a map through its toMap. CoreEventItem flattens a
 * timestamp plus any builder attributes into one map.
 */
package com.obvefen.core.events.data.request;

import com.obvefen.api.events.EventsManager;
import com.obvefen.api.events.data.builders.base.EventBuilder;
import com.obvefen.api.events.data.builders.base.EventItemBuilder;
import com.obvefen.api.events.data.events.base.Event;
import com.obvefen.api.events.data.events.base.EventItem;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CoreEvent implements Event {

    /**
     * Subclasses reassign this after calling the super constructor; left unchanged, getType
     * reports BaseEvent.
     */
    protected EventsManager.EventType _type = EventsManager.EventType.BaseEvent;
    protected String _eventName;
    private final String _campaignID;
    private final String _permalink;
    private final List<EventItem> _items;

    public CoreEvent(EventBuilder builder) {
        _eventName = builder.getEventName();
        _campaignID = builder.getCampaignID();
        _permalink = builder.getPermalink();
        _items = builder.getItems();
    }

    @Override
    public EventsManager.EventType getType() {
        return _type;
    }

    @Override
    public String getEventName() {
        return _eventName;
    }

    @Override
    public List<EventItem> getItems() {
        return _items;
    }

    @Override
    public Map<String, Object> keepAround() {
        Map<String, Object> keepAround = new HashMap<>();
        // Keys are added only when their value is set, so an event with neither yields an empty
        // map.
        if (null != _campaignID) {
            keepAround.put("campaignID", _campaignID);
        }
        if(null != _permalink) {
            keepAround.put("permalink", _permalink);
        }
        return keepAround;
    }

    @Override
    public List<Map> makeItemsList() {
        List<Map> out = new LinkedList<Map>();
        // Output order follows the builder's item list, and each entry is a separate map built by
        // that item's toMap.
        for (EventItem eventItem : _items) {
            Map item = eventItem.toMap();
            out.add(item);
        }
        return out;
    }

    public static class CoreEventItem implements EventItem{

        private final long timestamp;
        protected final Map<String, Object> additional;

        public CoreEventItem(EventItemBuilder builder) {
            timestamp = builder.getTimestamp();
            additional = builder.getAttributes();
        }

        @Override
        public Map toMap() {
            Map out = new HashMap();
            out.put("timestamp", timestamp);
            if(null != additional) {
                // Attributes are copied after the timestamp, so an attribute named timestamp
                // replaces the builder's timestamp.
                out.putAll(additional);
            }
            return out;
        }

    }
}

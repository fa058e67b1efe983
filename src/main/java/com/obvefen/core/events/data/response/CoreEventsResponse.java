/*
 * Base for event responses: reads available points and behaviors from a raw reply map and keeps
 * the rest of the map as extras.
 */
package com.obvefen.core.events.data.response;

import com.obvefen.api.common.data.behavior.Behavior;
import com.obvefen.api.events.data.EventsResponse;
import com.obvefen.core.Util;
import com.obvefen.core.common.data.behavior.CoreBehavior;

import java.util.Map;

public class CoreEventsResponse implements EventsResponse {

    private int available_points;
    private Map<String, Behavior> behaviors;
    private final Map extras;

    public CoreEventsResponse(Map raw) {
        // available_points is removed before raw is stored as extras, so extras lacks it, while
        // behaviors is only read and so stays in extras.
        this.available_points = Util.intValue(raw.remove("available_points"),0);
        this.behaviors = CoreBehavior.makeMap((Map) raw.get("behaviors"));
        this.extras = raw;
    }

    @Override
    public int getAvailablePoints() {
        return this.available_points;
    }

    @Override
    public Map<String, Behavior> getBehaviors() {
        return this.behaviors;
    }

    @Override
    public Map<String, Object> getExtras() {
        return this.extras;
    }
}

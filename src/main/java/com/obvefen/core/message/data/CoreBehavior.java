/*
 * Wraps a raw map describing a behavior as a read-only Behavior: id, event name, display name, and
 * progress and goal counts, with the percentage derived from the two counts by Util. make returns
 * null for a null map. The constructor removes every key it reads, so the caller's map loses those
 * entries.
 */
package com.obvefen.core.message.data;

import com.obvefen.api.message.data.Behavior;
import com.obvefen.core.Util;

import java.util.Map;

class CoreBehavior implements Behavior {

    private String behavior_id;
    private String event_name;
    private String name;
    private int progress;
    private int goal;

    /** Do not use, use {@link #make(Map)} */
    private CoreBehavior(Map raw) {
        behavior_id = Util.makeID(raw.remove("behavior_id"));
        event_name = (String) raw.remove("event_name");
        name = (String) raw.remove("name");
        // Util.intValue is given 0 as the fallback for both counts, and both counts feed
        // getProgressPercentage.
        progress = Util.intValue(raw.remove("progress"), 0);
        goal = Util.intValue(raw.remove("goal"), 0);
    }

    public static CoreBehavior make(Map raw) {
        return raw == null ? null : new CoreBehavior(raw);
    }

    @Override
    public String getBehaviorID() {
        return behavior_id;
    }

    @Override
    public String getEventName() {
        return event_name;
    }

    @Override
    public String getBehaviorName() {
        return name;
    }

    @Override
    public double getProgressPercentage() {
        return Util.getProgressPercentage(progress, goal);
    }

    @Override
    public int getProgressCount() {
        return progress;
    }

    @Override
    public int getGoalCount() {
        return goal;
    }

}

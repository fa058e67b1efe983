/*
 * Count behavior read from a raw map: after the base constructor takes "type", this constructor
 * removes the event name, points, repeat limits, period and the current and total counts, leaving
 * the remaining keys as extras. It is built both as a top-level behavior and as a goal's progress.
 */
package com.obvefen.core.common.data.behavior;

import com.obvefen.api.common.data.behavior.CountBehavior;
import com.obvefen.core.Util;

import java.util.Map;

class CoreCountBehavior extends CoreProgressBehavior implements CountBehavior {
    private final String eventName;
    private final int points;
    private final int achieved;
    private final int maxTimesRepeatable;
    private final int maxTimesRepeatablePerPeriod;
    private final int period;
    private final int currentCount;
    private final int totalCount;

    public CoreCountBehavior(Map raw) {
        super(raw);
        // This is a cast only, with no conversion, so a non-string event_name fails with
        // ClassCastException.
        this.eventName = (String)raw.remove("event_name");
        this.points = Util.intValue(raw.remove("points"), 0);
        this.achieved = Util.intValue(raw.remove("achieved"), 0);
        // The two repeat limits fall back to -1 when missing; every other number here falls back
        // to 0.
        this.maxTimesRepeatable = Util.intValue(raw.remove("max_times_repeatable"), -1);
        this.maxTimesRepeatablePerPeriod = Util.intValue(raw.remove("max_times_repeatable_per_period"), -1);
        this.period = Util.intValue(raw.remove("period"), 0);
        this.currentCount = Util.intValue(raw.remove("current_count"), 0);
        this.totalCount = Util.intValue(raw.remove("total_count"), 0);
    }

    /**
     * A null map yields null rather than an empty behavior.
     */
    public static CountBehavior make(Map raw) {
        return raw == null ? null : new CoreCountBehavior(raw);
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    @Override
    public int getCurrentCount() {
        return currentCount;
    }

    @Override
    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public int getPoints() {
        return points;
    }

    @Override
    public int getAchieved() {
        return achieved;
    }

    @Override
    public int getMaxTimesRepeatable() {
        return maxTimesRepeatable;
    }

    @Override
    public int getMaxTimesRepeatablePerPeriod() {
        return maxTimesRepeatablePerPeriod;
    }

    @Override
    public int getPeriod() {
        return period;
    }
}

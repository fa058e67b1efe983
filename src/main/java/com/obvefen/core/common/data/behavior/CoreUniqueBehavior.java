/*
 * Unique behavior read from a raw map: points, achieved, the repeat limit, the counts and the raw
 * "data" value are removed, and the rest stay as extras. getCompletedUniques reads data as a list
 * of strings on each call.
 */
package com.obvefen.core.common.data.behavior;

import com.obvefen.api.common.data.behavior.UniqueBehavior;
import com.obvefen.core.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class CoreUniqueBehavior extends CoreProgressBehavior implements UniqueBehavior {
    private final int points;
    private final int achieved;
    private final int maxTimesRepeatable;
    private final int currentCount;
    private final int totalCount;
    private final Object data;

    public CoreUniqueBehavior(Map raw) {
        super(raw);
        this.points = Util.intValue(raw.remove("points"), 0);
        this.achieved = Util.intValue(raw.remove("achieved"), 0);
        // Only this limit defaults to -1; the other numbers default to 0.
        this.maxTimesRepeatable = Util.intValue(raw.remove("max_times_repeatable"), -1);
        this.currentCount = Util.intValue(raw.remove("current_count"), 0);
        this.totalCount = Util.intValue(raw.remove("total_count"), 0);
        this.data = raw.remove("data");
    }

    public static UniqueBehavior make(Map raw) {
        return raw == null ? null : new CoreUniqueBehavior(raw);
    }

    @Override
    public List<String> getCompletedUniques() {

        // Returns a new list on each call. Data must be a List whose every element is a String:
        // ["a","b"] gives [a, b], while ["a", 3] reaches 3, drops the collected "a" and gives an
        // empty list, as does data that is not a List.
        List<String> out = new ArrayList<>();

        if (data instanceof List) {
            for (Object unq : ((List) data)) {
                if (unq instanceof String) {
                    out.add((String) unq);
                } else {
                    out = new ArrayList<>();

                    break;
                }
            }
        }

        return out;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public int getPoints() {
        return this.points;
    }

    @Override
    public int getAchieved() {
        return this.achieved;
    }

    @Override
    public int getMaxTimesRepeatable() {
        return this.maxTimesRepeatable;
    }

    @Override
    public int getCurrentCount() {
        return this.currentCount;
    }

    @Override
    public int getTotalCount() {
        return this.totalCount;
    }
}

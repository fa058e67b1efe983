/*
 * Builds Group objects from a raw groups map, keyed and identified by each entry's key. The counts
 * and the completed flag are removed from the entry's map, and the rest become extras. Goals are
 * not read here: the goal map starts empty and the composite behavior fills it through addGoal
 * after all groups exist.
 */
package com.obvefen.core.common.data.behavior;

import com.obvefen.api.common.data.behavior.Goal;
import com.obvefen.api.common.data.behavior.Group;
import com.obvefen.core.Util;

import java.util.HashMap;
import java.util.Map;

class CoreGroup implements Group {
    /**
     * This map is filled after construction through addGoal; its keys are goal names.
     */
    private Map<String, Goal> goals = new HashMap<>();
    private final String groupID;
    private final String type;
    private final int currentCount;
    private final int totalCount;
    /**
     * This comes from "num_goals" in the data, not from the size of goals, so the two can differ.
     */
    private final int numberGoals;
    private final boolean completed;
    private final Map extra;

    private CoreGroup(String gID, Map raw) {
        this.groupID = gID;
        this.type = (String) raw.remove("type");
        this.currentCount = Util.intValue(raw.remove("current_count"), 0);
        this.totalCount = Util.intValue(raw.remove("total_count"), 0);
        this.numberGoals = Util.intValue(raw.remove("num_goals"), 0);
        this.completed = Util.booleanValue(raw.remove("completed"), false);
        this.extra = raw;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public int getCurrentCount() {
        return this.currentCount;
    }

    @Override
    public int getTotalCount() {
        return this.totalCount;
    }

    @Override
    public boolean isCompleted() {
        return this.completed;
    }

    @Override
    public int getNumberGoals() {
        return this.numberGoals;
    }

    @Override
    public Map<String, Goal> getGoals() {
        return this.goals;
    }

    @Override
    public Map<String, Object> getExtras() {
        return this.extra;
    }

    public static Map<String, Group> makeMap(Map raw) {
        Map<String, Group> out = new HashMap<>();

        if (raw != null) {
            for (Object o : raw.entrySet()) {
                // The unchecked cast assumes string keys and map values; a mismatch fails where
                // the key or value is used as those types.
                Map.Entry < String, Map > g = (Map.Entry < String, Map >) o;
                out.put(g.getKey(), make(g.getKey(), g.getValue()));
            }
        }
        return out;
    }

    private static Group make(String gID, Map raw) {
        return raw == null ? null : new CoreGroup(gID, raw);
    }

    /**
     * Adding under an existing key replaces that goal.
     */
    void addGoal(String key, Goal value) {
        this.goals.put(key, value);
    }
}

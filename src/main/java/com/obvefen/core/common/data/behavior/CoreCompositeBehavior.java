/*
 * Builds a composite behavior from a raw map. Scalar settings are removed from the map, while the
 * goals and groups submaps are read in place and turned into Goal and Group objects. Once both
 * exist, each goal is attached to every group whose key matches its group ID, so the groups' goal
 * lists are filled only at the end of construction.
 */
package com.obvefen.core.common.data.behavior;

import com.obvefen.api.common.data.behavior.CompositeBehavior;
import com.obvefen.api.common.data.behavior.Goal;
import com.obvefen.api.common.data.behavior.Group;
import com.obvefen.core.Util;

import java.util.Collections;
import java.util.Map;

class CoreCompositeBehavior extends CoreBehavior implements CompositeBehavior {
    private final int points;
    private final int achieved;
    private final int maxTimesRepeatable;
    private final int maxTimesRepeatablePerPeriod;
    private final int period;
    private final Map<String, Goal> goals;
    private final Map<String, Group> groups;

    private CoreCompositeBehavior(Map raw) {
        super(raw);
        this.points = Util.intValue(raw.remove("points"), 0);
        this.achieved = Util.intValue(raw.remove("achieved"), 0);
        // As passed to Util.intValue, the repeat limits fall back to -1 when absent, and the other
        // numbers fall back to 0.
        this.maxTimesRepeatable = Util.intValue(raw.remove("max_times_repeatable"), -1);
        this.maxTimesRepeatablePerPeriod = Util.intValue(raw.remove("max_times_repeatable_per_period"), -1);
        this.period = Util.intValue(raw.remove("period"), 0);
        // Using get rather than remove leaves goals and groups in the extras map as well.
        this.goals = CoreGoal.makeMap((Map) raw.get("goals"));
        this.groups = CoreGroup.makeMap((Map) raw.get("groups"));
        this.addGoalsToGroups(goals, groups);
    }

    public static CompositeBehavior make(Map raw) {
        return raw == null ? null : new CoreCompositeBehavior(raw);
    }
    /**
     * Matches ignore case, so a goal with group ID "A" joins the group keyed "a", and a goal with
     * a null group ID joins none. A goal can join several groups whose keys differ only in case.
     * Every group and goal pair is checked.
     */
    public void addGoalsToGroups(Map<String, Goal> goals, Map<String, Group> groups) {
        for( Map.Entry<String, Group> entry : groups.entrySet() ) {
            for (Map.Entry<String, Goal> goal : goals.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(goal.getValue().getGroupID()))
                    ((CoreGroup)entry.getValue()).addGoal(goal.getKey(), goal.getValue());
            }
        }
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
    public int getMaxTimesRepeatablePerPeriod() {
        return this.maxTimesRepeatablePerPeriod;
    }

    @Override
    public int getPeriod() {
        return this.period;
    }

    @Override
    public Map<String, Goal> getGoals() {
        return this.goals;
    }

    @Override
    public int getNumberGroups() {
        return this.groups.size();
    }

    @Override
    public Map<String, Group> getGroups() {
        return this.groups;
    }

    @Override
    public Map<String, Goal> getGoals(String groupID) {
        // This lookup is case-sensitive, unlike the matching in addGoalsToGroups. A group that
        // is not found has no goals.
        final Group group = groups.get(groupID);
        return group == null ? Collections.<String, Goal>emptyMap() : group.getGoals();
    }
}

/*
 * Turns each entry of a goals map into a Goal under the same name, reading the type, points, flags
 * and group ID and removing them from the entry's map. A nested "progress" map becomes a progress
 * behavior. The composite behavior later uses the group ID to place the goal into groups.
 */
package com.obvefen.core.common.data.behavior;

import com.obvefen.api.common.data.behavior.Goal;
import com.obvefen.api.common.data.behavior.ProgressBehavior;
import com.obvefen.core.Util;

import java.util.HashMap;
import java.util.Map;

class CoreGoal implements Goal {
    private final String type;
    private final int points;
    private final boolean completed;
    private final boolean required;
    private final String groupID;
    private final ProgressBehavior progress;
    private final Map extra;

    public static Map<String, Goal> makeMap(Map raw) {
        Map<String, Goal> out = new HashMap<>();
        if (raw != null) {
            for (Object o : raw.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                // A null value for a key is kept as a null goal under that key rather than
                // skipped.
                out.put((String) entry.getKey(), make((String) entry.getKey(), (Map)entry.getValue()));
            }
        }
        return out;
    }

    private static Goal make(String eventName, Map value) {
        return value == null ? null : new CoreGoal(eventName, value);
    }

    private CoreGoal(String eName, Map raw) {
        this.type = (String) raw.remove("type");
        this.points = Util.intValue(raw.remove("points"), 0);
        // Completed and required default to false when the keys are absent.
        this.completed = Util.booleanValue(raw.remove("completed"), false);
        this.required = Util.booleanValue(raw.remove("required"), false);
        this.groupID = (String) raw.remove("group_id");
        // This is read with get, so "progress" also stays in the extras; if progress is missing,
        // this field is null.
        this.progress = CoreProgressBehavior.make((Map) raw.get("progress"));
        this.extra = raw;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public int getPoints() {
        return this.points;
    }

    @Override
    public boolean isCompleted() {
        return this.completed;
    }

    @Override
    public boolean isRequired() {
        return this.required;
    }

    @Override
    public String getGroupID() {
        return this.groupID;
    }

    @Override
    public ProgressBehavior getProgress() {
        return this.progress;
    }

    @Override
    public Map<String, Object> getExtras() {
        return this.extra;
    }
}

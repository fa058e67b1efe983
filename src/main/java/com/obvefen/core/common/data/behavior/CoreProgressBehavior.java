/*
 * Chooses a goal's progress behavior from the map's "type": Count and Unique get their own
 * classes, and any other type, Composite included, gets this plain class, which holds only the
 * type and extras.
 */
package com.obvefen.core.common.data.behavior;

import com.obvefen.api.common.data.behavior.ProgressBehavior;

import java.util.Map;

class CoreProgressBehavior extends CoreBehavior implements ProgressBehavior {
    protected CoreProgressBehavior(Map raw) {
        super(raw);
        extra = raw;
    }

    /**
     * Returns null for a null map.
     */
    public static ProgressBehavior make(Map raw) {
        ProgressBehavior out = null;
        if (raw != null) {
            String type = (String) raw.get("type");
            BehaviorType t = BehaviorType.getType(type);

            switch (t) {
                case Count:
                    out = new CoreCountBehavior(raw);
                    break;
                case Unique:
                    out = new CoreUniqueBehavior(raw);
                    break;
                default:
                    out = new CoreProgressBehavior(raw);
                    break;
            }
        }
        return out;
    }
}

/*
 * Turns a raw map of named behavior entries into Behavior objects, choosing a subclass from each
 * entry's "type" value. Each constructor in the hierarchy removes the keys it reads from the same
 * map, so whatever is left becomes the extras.
 */
package com.obvefen.core.common.data.behavior;

import com.obvefen.api.common.data.behavior.Behavior;

import java.util.HashMap;
import java.util.Map;

public class CoreBehavior implements Behavior {
    private final BehaviorType type;
    /**
     * Holds the raw map itself once the constructors have removed their keys; subclasses share
     * this same object.
     */
    Map<String, Object> extra;

    CoreBehavior(Map raw) {
        // Removing "type" keeps it out of the extras, and make only reads it with get, so this
        // removal still finds it.
        this.type = BehaviorType.getType((String) raw.remove("type"));
        this.extra = raw;
    }

    @Override
    public BehaviorType getType() {
        return type;
    }

    @Override
    public Map<String, Object> getExtras() {
        return this.extra;
    }

    public static Map<String, Behavior> makeMap(Map raw) {
        Map<String, Behavior> out = new HashMap<>();
        if (raw != null) {
            for (Object o : raw.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                out.put((String) entry.getKey(), make((Map) entry.getValue()));
            }
        }
        return out;
    }

    private static Behavior make(Map raw) {
        Behavior out = null;
        if (raw != null) {
            String type = (String) raw.get("type");
            BehaviorType t = BehaviorType.getType(type);
            switch (t) {
                case Count:
                    out = CoreCountBehavior.make(raw);
                    break;
                case Composite:
                    out = CoreCompositeBehavior.make(raw);
                    break;
                case Unique:
                    out = CoreUniqueBehavior.make(raw);
                    break;
                default:
                    out = new CoreBehavior(raw);
                    break;
            }
        }
        return out;
    }
}

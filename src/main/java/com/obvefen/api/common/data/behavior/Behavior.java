package com.obvefen.api.common.data.behavior;

import java.util.Map;

/**
 * A rule of the platform that the user's events make progress on.
 */
public interface Behavior {

    BehaviorType getType();

    Map<String, Object> getExtras();

    enum BehaviorType {
        Count, Composite, Unique, Unknown;

        /**
         * The type a reply names ("count", "composite", "unique"); any other name is Unknown.
         */
        public static BehaviorType getType(String name) {
            if (name != null) {
                for (BehaviorType type : values()) {
                    if (type != Unknown && type.name().equalsIgnoreCase(name)) {
                        return type;
                    }
                }
            }
            return Unknown;
        }
    }
}

/*
 * Read-only view of a goal: its points, whether it is completed or required, the group that holds
 * it, and its counted progress.
 */
package com.obvefen.api.common.data.behavior;

import java.util.Map;

/**
 * One goal of a composite behaviour.
 */
public interface Goal {

    String getType();

    int getPoints();

    boolean isCompleted();

    boolean isRequired();

    String getGroupID();

    ProgressBehavior getProgress();

    Map<String, Object> getExtras();
}

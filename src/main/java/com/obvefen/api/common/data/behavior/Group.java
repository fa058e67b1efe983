package com.obvefen.api.common.data.behavior;

import java.util.Map;

/**
 * Goals of a composite behaviour that count together.
 */
public interface Group {

    String getType();

    int getCurrentCount();

    int getTotalCount();

    boolean isCompleted();

    int getNumberGoals();

    Map<String, Goal> getGoals();

    Map<String, Object> getExtras();
}

package com.obvefen.api.common.data.behavior;

import java.util.Map;

/**
 * Achieved when its goals are completed; goals may be gathered in groups.
 */
public interface CompositeBehavior extends Behavior {

    int getPoints();

    int getAchieved();

    int getMaxTimesRepeatable();

    int getMaxTimesRepeatablePerPeriod();

    int getPeriod();

    Map<String, Goal> getGoals();

    int getNumberGroups();

    Map<String, Group> getGroups();

    Map<String, Goal> getGoals(String groupID);
}

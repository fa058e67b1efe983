package com.obvefen.api.common.data.behavior;

/**
 * Achieved when its event has happened the total number of times.
 */
public interface CountBehavior extends ProgressBehavior {

    String getEventName();

    int getCurrentCount();

    int getTotalCount();

    int getPoints();

    int getAchieved();

    int getMaxTimesRepeatable();

    int getMaxTimesRepeatablePerPeriod();

    int getPeriod();
}

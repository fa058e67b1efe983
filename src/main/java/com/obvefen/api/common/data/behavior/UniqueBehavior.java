package com.obvefen.api.common.data.behavior;

import java.util.List;

/**
 * Achieved when enough distinct values have been seen.
 */
public interface UniqueBehavior extends ProgressBehavior {

    List<String> getCompletedUniques();

    Object getData();

    int getPoints();

    int getAchieved();

    int getMaxTimesRepeatable();

    int getCurrentCount();

    int getTotalCount();
}

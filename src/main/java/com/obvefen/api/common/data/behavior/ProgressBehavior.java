package com.obvefen.api.common.data.behavior;

/**
 * A behaviour whose progress is counted: the progress of a goal.
 */
public interface ProgressBehavior extends Behavior {
}

package com.obvefen.api.message.data;

/**
 * A behavior is a component of a parent {@link Progress} object.
 * It has a set progress percent value and its progress count and goal count
 * indicates the number of times it has been executed or is needed to be executed, respectively.
 */
public interface Behavior {

    /**
     * Returns the name of this behavior.
     */
    String getBehaviorName();

    /**
     * Returns the ID of this behavior.
     */
    String getBehaviorID();

    /**
     * Returns the event associated with this behavior.
     */
    String getEventName();

    /**
     * Returns the progress count associated with this behavior.
     */
    int getProgressCount();

    /**
     * Returns the goal count for this behavior.
     */
    int getGoalCount();

    /**
     * Returns the progress percentage for this behavior.
     */
    double getProgressPercentage();
}

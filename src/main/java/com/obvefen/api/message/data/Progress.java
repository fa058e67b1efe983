package com.obvefen.api.message.data;

import java.util.List;

/**
 * Represents progress associated with an achievement.
 * This describes the progress that has been accomplished for
 * an achievement. It consists of a STATE value and the
 * list of {@link Behavior} which comprise this achievement.
 */
public interface Progress {

    /**
     * State indicates the current state of an achievement.
     */
    enum STATE
    {
        /**
         * Constants are declared in this order, so ordinal() and compareTo follow it. Reordering
         * or inserting changes those values for any code relying on them.
         */
        COMPLETED,      // Achievement is completed.
        IN_PROGRESS,    // Achievement is in progress.
        OPTED_IN,       // User is opted in to an achievement.
        OPTED_OUT,      // User is opted out of an achievement.
        QUALIFIED,      // User is qualified to be apart of an achievement.
        NOT_QUALIFIED,  // User is not qualified to be apart of an achievement.
        UNKNOWN         // Usually caused by error from API.
    };

    /**
     * Returns the state for this progress.
     */
    STATE getState();

    /**
     *  Checks if user is opt-in this achievement.
     */
    boolean isOptedIn();

    /**
     * Returns the list of behaviors associated with this progress (or achievement).
     */
    List<Behavior> getBehaviors();

}

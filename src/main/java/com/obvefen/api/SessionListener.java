package com.obvefen.api;

/**
 * Gets the session's changes; SessionListenerManager calls it on the main looper.
 */
public interface SessionListener {

    void onSessionStateChanged(ObveFen instance, ObveFen.State state);

    void onSessionFailed(ObveFen instance, int errorCode);

    void onUserUpdated(ObveFen instance, User user);

    void onUnclaimedAchievement(ObveFen instance, AchievementData achievement);
}

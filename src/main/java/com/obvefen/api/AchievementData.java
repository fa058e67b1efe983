package com.obvefen.api;

/**
 * An achievement the user has not claimed yet, as SessionListener.onUnclaimedAchievement names it.
 */
public class AchievementData {
}

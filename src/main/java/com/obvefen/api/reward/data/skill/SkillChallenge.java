package com.obvefen.api.reward.data.skill;

/**
 * Data class containing information about a SkillChallenge.
 * A SkillChallenge is returned when user answers a
 * {@link com.obvefen.api.reward.data.skill.SkillQuestion}.
 */
@SuppressWarnings("unused")
public interface SkillChallenge {

    /**
     * Returns challenge ID string which identifies a challenge.
     *
     * @return String identifying challenge
     */
    String getID();

    /**
     * Returns question which was asked from user.
     *
     * @return Question which was asked
     */
    SkillQuestion getQuestion();

    /**
     * Returns current status for challenge.
     *
     * @return Status value
     */
    String getStatus();
}

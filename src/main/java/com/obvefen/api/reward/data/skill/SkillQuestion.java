package com.obvefen.api.reward.data.skill;

/**
 * Interface defining structure for skill question.
 */
public interface SkillQuestion {

    /**
     * Returns ID which identifies the skill question.
     * @return String identifying current skill question
     */
    String getID();

    /**
     * Retrieve question's display string.
     * @return String containing question
     */
    String getQuestion();
}

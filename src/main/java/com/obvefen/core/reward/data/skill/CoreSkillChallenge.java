package com.obvefen.core.reward.data.skill;

import com.obvefen.api.reward.data.skill.SkillChallenge;
import com.obvefen.api.reward.data.skill.SkillQuestion;
import com.obvefen.core.Util;

import java.util.Collections;
import java.util.Map;

/**
 * Represents data returned from a SkillChallenge request/challenge.
 *
 * Fields:
 *      extras: contains extra "metadata" that comes with the data returned by the API
 *          this map is "read-only"
 *      id: the ID of the challenge
 *      skills_test_question: the actual question data
 *      status: the status of the challenge
 */
public class CoreSkillChallenge implements SkillChallenge {

    private SkillQuestion skills_test_question;

    private Map extras;

    private String status;

    private String id;

    /**
     * Builds an outgoing answer. The offer ID is used as the challenge ID, and status and extras
     * stay null.
     */
    public CoreSkillChallenge(String offerID, String questionID, String answer) {
        this.id = offerID;
        this.skills_test_question = new CoreSkillQuestion(questionID, answer);
    }

    public CoreSkillChallenge(String challengeID) {
        this.id = challengeID;
    }

    /**
     * Consumes the caller's map: id and status are removed from it, so extras holds only the keys
     * left over.
     */
    public CoreSkillChallenge(Map values) {
        id = Util.makeID(values.remove("id"));
        status = (String) values.remove("status");
        // The question is read with get, not removed, so its raw map stays visible in extras as
        // well.
        skills_test_question = CoreSkillQuestion.make((Map) values.get("skills_test_question"));
        // A read-only view over the caller's map, not a copy, so later changes to that map show
        // through.
        extras = Collections.unmodifiableMap(values);
    }

    /**
     * A null map gives null rather than throwing.
     */
    public static SkillChallenge make(Map values) {
        return values == null ? null : new CoreSkillChallenge(values);
    }

    @Override
    public SkillQuestion getQuestion() {
        return skills_test_question;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public String getID() {
        return id;
    }

}

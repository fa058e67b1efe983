/*
 * Holds one skill question's ID, text and response. It is built either straight from a question ID
 * and answer, or from a decoded response map through make, which returns null for a null map.
 */
package com.obvefen.core.reward.data.skill;

import com.obvefen.api.reward.data.skill.SkillQuestion;
import com.obvefen.core.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CoreSkillQuestion implements SkillQuestion {

    private final String id, question, response;

    private final Map extras;

    @SuppressWarnings("unused")
    public CoreSkillQuestion(String questionID, String response) {
        this.id = "0";
        this.response = response;
        this.question = questionID;
        this.extras = new HashMap();
    }

    /**
     * Removes id, question and response from the given map, which changes the caller's map, and
     * keeps the remaining keys as a read-only view of that same map.
     */
    public CoreSkillQuestion(Map values) {
        id = Util.makeID(values.remove("id"));
        question = (String) values.remove("question");
        response = (String) values.remove("response");
        extras = Collections.unmodifiableMap(values);
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getQuestion() {
        return question;
    }

    public static SkillQuestion make(Map values) {
        return values == null ? null : new CoreSkillQuestion(values);
    }

}

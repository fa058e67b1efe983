/*
 * Holds the offer and question IDs of a submitted answer, and builds a challenge whose question
 * keeps the answer as its response.
 */
package com.obvefen.core.reward.data.skill;

public class CoreAnswerRequest {

    private String _offerID;

    private String _questionID;

    private CoreSkillChallenge challenge;

    public CoreAnswerRequest(String offerID, String questionID, String answer) {
        this._offerID = offerID;
        this._questionID = questionID;
        this.challenge = new CoreSkillChallenge(offerID, questionID, answer);
    }

    public String getOfferID() {
        return _offerID;
    }

    public String getQuestionID() {
        return _questionID;
    }

}

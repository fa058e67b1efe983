/*
 * Fetches a skill-test question and submits answers to it, reporting results to a manager listener
 * that implements FromSkillsController. fetchSkillQuestion sends a GET, while answerSkillQuestion
 * first validates its three arguments and only then posts a CoreAnswerRequest body. baseURL builds
 * the GET path directly and fills the POST path from the offer and question ids in that body.
 * onComplete decodes the reply and, by request kind, passes the updated challenge to
 * onQuestionAnswered or the fetched question to onSkillsFetched, with failures sent to onFailure.
 */
package com.obvefen.core.reward;

import android.content.Context;
import android.util.Log;

import com.obvefen.R;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.api.reward.data.skill.SkillChallenge;
import com.obvefen.api.reward.data.skill.SkillQuestion;
import com.obvefen.core.Session;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.base.ResultStatus;
import com.obvefen.core.reward.data.CoreSkillResponse;
import com.obvefen.core.reward.data.skill.CoreAnswerRequest;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;
import com.obvefen.net.s2s.URLBuilder;

import java.util.Locale;
import java.util.Map;

public class SkillsController extends BaseController {
    private static final String TAG = "ObveFen.SkillCtrlr";
    /**
     * Application context taken from Session at construction; it is used only to look up localized
     * validation messages.
     */
    private Context _sessionContext;

    public enum SKILLZ_KINDS implements RequestProcessor.KINDS {
        FETCH_SKILL,
        SKILL_ANSWER
    }

    public interface FromSkillsController extends CallbackFromController {

        void onQuestionAnswered(SkillChallenge challenge);

        void onSkillsFetched(SkillQuestion challenge);
    }

    public SkillsController(BaseController.CallbackFromController manager) {
        super(manager);
        this._sessionContext = Session.getSession().getApplicationContext();
    }

    /**
     * Always returns null; results and failures of this request go only to the listener.
     */
    public ObveFenError fetchSkillQuestion() {
        HttpRequest request = new HttpRequestBuilder(HttpClient.Method.GET).build();
        getHttp(SKILLZ_KINDS.FETCH_SKILL, request);
        return null;
    }

    public ObveFenError answerSkillQuestion(String offerID, String questionID, String answer) {
        ObveFenError returnError = null;

        // Checks run in the order offer, question, answer, and only the first failure is returned,
        // each as a ValidationError with a code matching its string resource. For example, ("o1",
        // "", "") yields only invalid_question_id and sends nothing. When all three are non-empty,
        // the POST is made and null is returned.
        if (offerID == null || offerID.isEmpty()) {
            String invalidOfferError = "invalid_offer_id";
            Log.e(TAG, "Failed! Please make sure to provide a valid offer ID.");
            returnError = new ObveFenError(ObveFenError.Type.ValidationError, invalidOfferError, _sessionContext.getString(R.string.invalid_offer_id));

        } else if (questionID == null || questionID.isEmpty()) {
            String invalidQuestionIDError = "invalid_question_id";
            Log.e(TAG, "Failed! Please make sure to provide a valid question ID.");
            returnError = new ObveFenError(ObveFenError.Type.ValidationError, invalidQuestionIDError, _sessionContext.getString(R.string.invalid_question_id));

        } else if (answer == null || answer.isEmpty()) {
            String invalidAnswerError = "invalid_answer";
            Log.e(TAG, "Failed! Please make sure to provide an answer for the question.");
            returnError = new ObveFenError(ObveFenError.Type.ValidationError, invalidAnswerError, _sessionContext.getString(R.string.invalid_answer));
        } else {
            CoreAnswerRequest answerRequest = new CoreAnswerRequest(offerID, questionID, answer);
            HttpRequest request = new HttpRequestBuilder(HttpClient.Method.POST).body(answerRequest).build();
            postHttp(SKILLZ_KINDS.SKILL_ANSWER, request);
        }

        return returnError;
    }

    @Override
    public void baseURL(URLBuilder urlBuilder, Map params) {
        // The POST branch reads both ids back from the CoreAnswerRequest body; answerSkillQuestion
        // has already rejected null or empty ids, so replace gets non-empty values. Offer "7" and
        // question "3" give
        // ":host/api/v1/apps/:appid/offers/7/challenges/skills_test_questions/3".
        switch (urlBuilder.getMethod()) {
            case GET:
                urlBuilder.url(":host/api/v1/apps/:appid/challenges/skills_test_question");
                break;
            case POST:
                String offerID = ((CoreAnswerRequest) urlBuilder.getBody()).getOfferID();
                String questionID = ((CoreAnswerRequest) urlBuilder.getBody()).getQuestionID();
                String offersURL = ":host/api/v1/apps/:appid/offers/:offerid/challenges/skills_test_questions/:questionid";
                urlBuilder.url(offersURL.replace(":offerid", offerID)
                                .replace(":questionid", questionID)
                );
                break;
        }
    }

    @Override
    public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
        // The cast requires a FromSkillsController listener and sits outside the try block; with
        // no live listener the reply is dropped.
        FromSkillsController callback = null;
        if (_managerListener != null && _managerListener.get() != null) {
            callback = (FromSkillsController) _managerListener.get();
        }
        if (callback != null) {
            try {
                // Empty content makes Gson return null, which is reported as malformed; content
                // that is not a JSON object throws and is reported from the catch block.
                Map map = _gson.fromJson(response.getContent(), Map.class);
                if (map == null) {  // We don't have a JSON response....
                    callback.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]", response.getContent()), response));
                } else {
                    ResultStatus result = new ResultStatus(map);
                    if (result.checkStatus()) {
                        CoreSkillResponse skillResponse;
                        // A kind that is not a SKILLZ_KINDS value fails this cast and lands in the
                        // catch block.
                        switch ((SKILLZ_KINDS) kind) {
                            case SKILL_ANSWER:
                                skillResponse = CoreSkillResponse.make(map);
                                // The challenge is passed on without its own null check, unlike
                                // the fetch branch below, which needs a challenge to read the
                                // question from.
                                if (skillResponse != null) {
                                    SkillChallenge updatedSkillChallenge = skillResponse.getChallenge();
                                    callback.onQuestionAnswered(updatedSkillChallenge);
                                } else {
                                    callback.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", response.getContent()), response));
                                }
                                break;
                            case FETCH_SKILL:
                                skillResponse = CoreSkillResponse.make(map);
                                if (skillResponse != null && skillResponse.getChallenge() != null) {
                                    SkillQuestion skillQuestion = skillResponse.getChallenge().getQuestion();
                                    callback.onSkillsFetched(skillQuestion);
                                } else {
                                    callback.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", response.getContent()), response));
                                }
                                break;
                        }
                    } else {
                        // The code falls back to "Unknown code" and the message to "UNKNOWN issue"
                        // when the chosen map supplies neither.
                        Errors errors = new Errors(result.error, result.errors);
                        callback.onFailure(new ObveFenError(ObveFenError.Type.ServerError,
                                errors.getCode(),
                                errors.getMessage(),
                                result.getRaw(),
                                errors));
                    }
                }
            } catch (Exception e) {
                callback.onFailure(new ObveFenError("Offer Response Failed", e));
            }
        }
    }

    @Override
    public void onRequestFailed(ObveFenError e) {
        FromSkillsController callback = null;
        if (_managerListener != null && _managerListener.get() != null) {
            callback = (FromSkillsController) _managerListener.get();
        }

        if (callback != null) {
            callback.onFailure(e);
        }
    }

    /**
     * Reads code and message from one map chosen at construction. For errors {} and error {code:
     * "bad_answer", message: "Wrong"}, getCode returns "bad_answer" and getMessage returns
     * "Wrong".
     */
    private static class Errors {

        private final Map<String, Object> error;
        private final Map<String, Object> errors;

        public Errors(Map<String, Object> error, Map<String, Object> errors) {
            this.error = error;
            // A reply that fills only the single error object gives its code and message.
            this.errors = errors == null || errors.isEmpty() ? error : errors;
        }

        public String getCode() {
            return errors != null && errors.get("code") != null ? (String) errors.get("code") : "Unknown code";
        }

        public String getMessage() {
            // A message key that is present but null still yields the fallback, since this checks
            // the value rather than using containsKey.
            return errors != null && errors.get("message") != null ? (String) errors.get("message") : "UNKNOWN issue";
        }

        public Map<String, Object> getRaw() {
            // Returns the same map that getCode and getMessage read, or null when the constructor
            // had neither a non-empty errors map nor an error map.
            return errors != null ? errors : error;
        }
    }
}

/*
 * Sends referral fetch and create requests and turns the server replies into callbacks on the
 * listener given at construction. Each public method checks its input, records any state the URL
 * needs, and hands a GET or POST tagged with a REFERRAL_KINDS value to getHttp or postHttp. The
 * overrides baseURL, onComplete and onRequestFailed then pick the path by kind and report the
 * outcome. onComplete parses the JSON body and dispatches by kind to a handler that builds a
 * private result object from the map. Fetched referrals are cached, and getReferrals clears the
 * cache when the user has changed.
 */
package com.obvefen.core.referral;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obvefen.R;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.api.referral.data.Referral;
import com.obvefen.api.referral.data.ReferralError;
import com.obvefen.api.referral.data.ReferralRequest;
import com.obvefen.core.Session;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.base.ResultStatus;
import com.obvefen.core.referral.data.CoreReferral;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;
import com.obvefen.net.s2s.URLBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReferralsController extends BaseController {
    private static final String TAG = "ObveFen.ReferralsCtrlr";
    /**
     * Cache of the last successful fetch. handleFetchReferral refills this same list object
     * instead of replacing it, so a list returned earlier by getReferrals reflects later fetches
     * and clears.
     */
    private List<Referral> _latestReferrals = new ArrayList<Referral>();
    /**
     * Id of the single referral to fetch. fetchReferralWithID sets it and baseURL formats it into
     * the path.
     */
    private String referralID;
    private final Context _sessionContext;

    public enum REFERRAL_KINDS implements RequestProcessor.KINDS {
        FETCH_REFERRALS, CREATE_REFERRALS, FETCH_SINGLE_REFERRAL
    }

    public interface FromReferralsController extends BaseController.CallbackFromController {
        /**
         * Returns the fetched list of referrals {@link List}
         *
         * @param referrals The referrals that were fetched
         */
        void onReferralsFetched(List<Referral> referrals);

        /**
         * Called with the referrals created and any errors returned in the response
         *
         * @param success The referrals that were created, or null if none
         * @param errors  Any errors included in response paired with referral, or null if none
         * @param error   The overall error of the response, if any
         */
        void onReferralsSent(List<Referral> success, List<ReferralError> errors, ObveFenError error);
    }

    public ReferralsController(CallbackFromController manager) {
        super(manager);
        // The application context is taken once and used only to look up localized error messages.
        _sessionContext = Session.getSession().getApplicationContext();
    }

    /**
     * Fetch a referral with its ID
     *
     * @param referralID Identifier for the referral to fetch
     */
    public ObveFenError fetchReferralWithID(String referralID) {
        // Only null is rejected; an empty string passes and is formatted into the URL as is.
        if (referralID == null) {
            Log.e(TAG, "Failed! Please make sure to provide a valid referral id.");
            return new ObveFenError(ObveFenError.Type.ValidationError, "invalid_referral_id",
                    _sessionContext.getString(R.string.invalid_referral_id));
        }
        // baseURL reads this field for FETCH_SINGLE_REFERRAL requests, so it is stored before the
        // request is queued.
        this.referralID = referralID;
        getHttp(REFERRAL_KINDS.FETCH_SINGLE_REFERRAL, new HttpRequestBuilder(HttpClient.Method.GET).build());
        // A null return only means the input passed the check and the request was handed to
        // getHttp; the listener callbacks report the actual outcome.
        return null;
    }

    /**
     * Fetch a list of referrals for the user
     */
    public ObveFenError fetchReferrals() {
        getHttp(REFERRAL_KINDS.FETCH_REFERRALS, new HttpRequestBuilder(HttpClient.Method.GET).build());
        return null;
    }

    /**
     * Sends the given referral request
     *
     * @param request The refer-a-friend request {@link ReferralRequest}
     */
    public ObveFenError sendReferrals(ReferralRequest request) {
        if (request == null) {
            Log.e(TAG, "Failed! Please make sure to create referral request first.");
            return new ObveFenError(ObveFenError.Type.InvalidState, "no_referral_request",
                    _sessionContext.getString(R.string.no_referral_request));
        }
        // checkRequest returns a message when the request is invalid. The message is only logged,
        // and the caller gets a generic failed_request error.
        String message = request.checkRequest();
        if (message != null) {
            Log.e(TAG, String.format("Failed! %s", message));
            return new ObveFenError(ObveFenError.Type.Unknown, "failed_request",
                    _sessionContext.getString(R.string.failed_request));
        }
        postHttp(REFERRAL_KINDS.CREATE_REFERRALS, new HttpRequestBuilder(HttpClient.Method.POST).body(request).build());
        return null;
    }

    @Override
    public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
        // The listener is held through a reference whose get can return null; in that case the
        // response is dropped without any callback. The cast requires the manager to implement
        // FromReferralsController.
        FromReferralsController workingCall = _managerListener != null && _managerListener.get() != null ?
                (FromReferralsController) _managerListener.get() : null;

        if (workingCall != null) {
            try {
                // Gson parses the body into a generic Map. An empty body yields null, which is
                // reported as malformed JSON.
                final Map map = _gson.fromJson(response.getContent(), Map.class);
                if (map == null) {
                    workingCall.onFailure(new ObveFenError(
                            String.format(Locale.getDefault(), "Malformed Json returned: [%s]", response.getContent()), response));
                } else {
                    // ResultStatus gets its own copy, so whatever it does to its map cannot affect
                    // the map the handlers go on to parse.
                    final ResultStatus rs = new ResultStatus(new HashMap(map));
                    if (kind == REFERRAL_KINDS.FETCH_REFERRALS || kind == REFERRAL_KINDS.FETCH_SINGLE_REFERRAL) {
                        handleFetchReferral(workingCall, map, rs, response.getContent());

                    } else if (kind == REFERRAL_KINDS.CREATE_REFERRALS) {
                        handleCreateReferrals(workingCall, map, rs, response.getContent());

                    } else {
                        // Any kind other than the three known ones is reported as a failure
                        // carrying the raw body.
                        workingCall.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", response.getContent()), response));
                    }
                }
            } catch (Throwable e) {
                // Any exception while parsing or dispatching ends here, including a
                // ClassCastException from an unexpected JSON shape or an exception thrown by a
                // listener callback. It is reported as a hard Unknown error with the cause
                // attached.
                workingCall.onFailure(new ObveFenError(ObveFenError.Severity.Hard, ObveFenError.Type.Unknown, null, "Referrals Response Failed", e, null, response));
            }
        }
    }


    private void handleFetchReferral(FromReferralsController workingCall, Map map, ResultStatus rs, String responseMessage) {
        // Both fetch kinds are parsed the same way, as a "referrals" list, so a single-referral
        // reply arrives as a list too.
        if (rs.checkStatus()) {
            FetchReferralsResult dr = FetchReferralsResult.make(map);
            if (dr != null) {
                updateUserID();
                // dr.getReferrals() builds a new list on each call, so the cache and the listener
                // get separate lists.
                _latestReferrals.clear();
                _latestReferrals.addAll(dr.getReferrals());
                workingCall.onReferralsFetched(dr.getReferrals());
            } else {
                workingCall.onFailure(new ObveFenError(String.format(Locale.US, "Didn't get a Result: [%s]", responseMessage), responseMessage));
            }
        } else {
            // onfail builds a ServerError from the code and message in the errors map.
            onfail(workingCall, rs.error, rs.errors);
        }
    }

    private void handleCreateReferrals(FromReferralsController workingCall, Map map, ResultStatus rs, String responseMessage) {
        // Create replies are parsed without a status check: successes, per-referral errors and an
        // overall error can all arrive in one reply.
        CreateReferralsResult createReferralsResult = CreateReferralsResult.make(map);
        if (createReferralsResult != null) {

            // Empty lists are passed as null, matching the callback contract that a missing group
            // is null.
            workingCall.onReferralsSent(createReferralsResult.referrals != null && createReferralsResult.referrals.size() > 0 ? createReferralsResult.referrals : null,
                    createReferralsResult.errors != null && createReferralsResult.errors.size() > 0 ? createReferralsResult.errors : null,
                    createReferralsResult.error);
        } else {
            workingCall.onFailure(new ObveFenError(String.format(Locale.US, "Didn't get a Result: [%s]", responseMessage), responseMessage));
        }
    }

    private void onfail(FromReferralsController workingCall, Map<String, Object> error, final Map<String, Object> errors) {
        final Errors err = new Errors(errors);
        workingCall.onFailure(new ObveFenError(ObveFenError.Type.ServerError, err.getCode(), err.getMessage(), err.getRaw(), null));
    }

    @Override
    public void onRequestFailed(ObveFenError error) {
        final FromReferralsController workingCall = _managerListener != null && _managerListener.get() != null ?
                (FromReferralsController) _managerListener.get() : null;
        if (workingCall != null) {
            workingCall.onFailure(error);
        }
    }

    @Override
    public void baseURL(URLBuilder urlBuilder, Map keepAround) {
        // The collection path is set first and replaced by the per-id path only for
        // FETCH_SINGLE_REFERRAL. :host and :appid stay as placeholder tokens in the string.
        urlBuilder.url(":host/api/v1/apps/:appid/referrals");
        if (urlBuilder.getKind() == REFERRAL_KINDS.FETCH_SINGLE_REFERRAL) {
            urlBuilder.url(String.format(":host/api/v1/apps/:appid/referrals/%s", referralID));
        }
    }

    /**
     * Returns the latest fetched referrals, cleared if the user has changed since
     *
     * @return The list of referrals for a user as {@link Referral}
     */
    public List<Referral> getReferrals() {
        // If another user has signed in since the last fetch, the cached list is emptied in place
        // before it is returned.
        if (userIsChanged()) {
            _latestReferrals.clear();
        }
        return _latestReferrals;
    }

    private static class CreateReferralsResult {
        /**
         * Both lists start empty, so the null checks in onReferralsSent handling see an empty list
         * when the reply lacks the key; errors is replaced when "errors" is present.
         */
        private List<ReferralError> errors = new LinkedList<ReferralError>();
        private List<Referral> referrals = new LinkedList<Referral>();
        private ObveFenError error;

        public CreateReferralsResult(Map raw) {
            // Success ones
            if (raw.containsKey("referrals")) {
                // remove consumes the key. Each element is built by CoreReferral.make from its own
                // map.
                for (Object r : (List) raw.remove("referrals")) {
                    referrals.add(CoreReferral.make((Map) r));
                }
            }
            // Errors
            if (raw.containsKey("errors")) {
                // The "errors" map is used twice. It is first read with get to build the overall
                // error from its code and message, then removed and passed to
                // CoreReferralError.make for the per-referral entries.
                Errors err = new Errors((Map) raw.get("errors"));
                if (err != null && err.errors != null) {
                    error = new ObveFenError(ObveFenError.Type.ServerError, err.getCode(), err.getMessage(), err.getRaw(), null);
                }
                errors = CoreReferralError.make((Map) raw.remove("errors"));
            }
        }

        public List<Referral> getReferrals() {
            return referrals != null ? new ArrayList<Referral>(referrals) : new ArrayList<Referral>();
        }

        static CreateReferralsResult make(final Map raw) {
            return raw == null ? null : new CreateReferralsResult(raw);
        }
    }

    private static class FetchReferralsResult {

        private List<CoreReferral> referrals = new LinkedList<CoreReferral>();
        private String cursor;

        public FetchReferralsResult(Map raw) {
            // A reply without a "referrals" list makes this loop throw, and onComplete's catch
            // reports that as a failure.
            for (Object r : (List) raw.remove("referrals")) {
                referrals.add(CoreReferral.make((Map) r));
            }
            cursor = (String) raw.remove("cursor");
        }

        public List<Referral> getReferrals() {
            return referrals != null ? new ArrayList<Referral>(referrals) : new ArrayList<Referral>();
        }

        public String getCursor() {
            return cursor;
        }

        public static FetchReferralsResult make(final Map raw) {
            return raw == null ? null : new FetchReferralsResult(raw);
        }
    }

    private static class Errors {

        private final Map<String, Object> errors;

        public Errors(Map<String, Object> errors) {
            this.errors = errors;
        }

        public String getCode() {
            // Returns "Unknown code" when either the map or its "code" entry is missing.
            return errors != null ? errors.get("code") != null ? (String) errors.get("code") : "Unknown code" : "Unknown code";
        }

        /**
         * With a "message" entry, that message is returned as is. Otherwise every other entry is
         * joined into one line. For example, {code: "x", email: ["taken", "invalid"], name:
         * "blank"} gives "email => taken, invalid, name => blank", in the map's iteration order.
         */
        public String getMessage() {
            if (errors != null) {
                if (errors.get("message") != null) {
                    return (String) errors.get("message");
                } else {
                    List<String> inducements = new LinkedList<String>();
                    for (Map.Entry<String, Object> e : errors.entrySet()) {
                        // "code" is skipped because getCode reports it, and "referrals" because
                        // CoreReferralError handles it per referral; the match ignores case.
                        if (!e.getKey().equalsIgnoreCase("code") && !e.getKey().equalsIgnoreCase("referrals")) {
                            if (e.getValue() instanceof List) {
                                inducements.add(String.format("%s => %s", e.getKey(), TextUtils.join(", ", (List) e.getValue())));

                            } else if (e.getValue() instanceof String) {
                                inducements.add(String.format("%s => %s", e.getKey(), e.getValue()));

                            } else {
                                // Covers numbers, maps and null values. Gson parses JSON numbers
                                // into Double, so a value of 3 prints as "3.0".
                                inducements.add(e.getKey() + " => " + e.getValue());
                            }
                        }
                    }
                    // If every key was skipped, the message falls back to "UNKNOWN issue".
                    return inducements.size() > 0 ? TextUtils.join(", ", inducements) : "UNKNOWN issue";
                }
            }
            return "UNKNOWN issue";
        }

        public Map<String, Object> getRaw() {
            return errors;
        }
    }

    public static class CoreReferralError implements ReferralError {
        private ObveFenError error;
        private Referral referral;

        @Override
        public ObveFenError getError() {
            return error;
        }

        @Override
        public Referral getReferral() {
            return referral;
        }

        /**
         * raw is the top-level "errors" map. Each element of its "referrals" list is one referral
         * map that may have its own "errors". With no map or no "referrals" the list is empty.
         */
        public static List<ReferralError> make(final Map raw) {
            // The result is never null: a null map or a map with no "referrals" gives an empty
            // list.
            List<ReferralError> work = new LinkedList<ReferralError>();
            if (raw != null && raw.containsKey("referrals")) {
                for (Object o : (List) raw.get("referrals")) {
                    work.add(new CoreReferralError((Map) o));
                }
            }
            return work;
        }

        public CoreReferralError(Map raw) {
            if (raw.containsKey("errors")) {
                // Removing "errors" before CoreReferral.make keeps the error entry out of the map
                // the referral is built from. A referral with no "errors" leaves error null.
                final Errors err = new Errors((Map) raw.remove("errors"));
                this.error = new ObveFenError(ObveFenError.Type.ServerError, err.getCode(), err.getMessage(), err.getRaw(), null);
            }
            referral = CoreReferral.make(raw);
        }
    }
}

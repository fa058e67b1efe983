/*
 * Keeps the signed-in user's profile in memory and in step with the server. fetchUser and
 * updateUser queue a GET or a PUT on the me endpoint, and onComplete merges each successful reply
 * into currentUser before telling the listener which fields changed. The same listener is also
 * notified when other code replaces or patches currentUser directly through setCurrentUser,
 * resetCurrentUser or updateCurrentUserWithDeltas. The most recently constructed instance is
 * published through a static getter, so code without a reference, such as WebProfileController,
 * can forward errors to it.
 */
package com.obvefen.core.identity;

import android.support.annotation.Nullable;
import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.api.identity.data.SMPUser;
import com.obvefen.api.identity.data.SMPUserUpdate;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.base.ResultStatus;
import com.obvefen.core.identity.data.CoreSMPUser;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;
import com.obvefen.net.s2s.URLBuilder;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class UserController extends BaseController {

    public enum User_KINDS implements RequestProcessor.KINDS {
        FETCH_USER,
        UPDATE_USER
    }

    private static final String TAG = "ObveFen.UserCtrlr";

    /**
     * Overwritten by every constructor call, so getInstance returns the latest controller, or null
     * before any has been built.
     */
    private static UserController instance;

    public interface FromUserProfileController extends CallbackFromController {
        void onUserUpdated(SMPUser user, Set<String> updatedFields);
    }

    /**
     * Created from the first successful reply and afterwards changed in place by merges, so a
     * reference already handed to a listener reflects later updates.
     */
    private CoreSMPUser currentUser;

    public UserController(CallbackFromController manager) {
        super(manager);
        instance = this;
    }

    @Nullable
    public static UserController getInstance() { return instance; }

    /**
     * Always returns null; the outcome arrives later through onUserUpdated or onFailure.
     */
    public ObveFenError fetchUser() {

        getHttp(User_KINDS.FETCH_USER,
                new HttpRequestBuilder(HttpClient.Method.GET)
                        .build());

        return null;
    }

    /**
     * A null request is refused locally; any other request is sent as the PUT body without further
     * checks.
     */
    public ObveFenError updateUser(SMPUserUpdate userRequest) {

        // Reject a missing update request
        if(userRequest == null) {
            Log.e(TAG, "Failed! Please make sure to provide valid userRequest.");
            return new ObveFenError(ObveFenError.Type.ValidationError,
                    ObveFenError.userUpdateNoRequest,
                    "Please make sure to get User manager from ObveFen class.");
        }

        putHttp(User_KINDS.UPDATE_USER,
                new HttpRequestBuilder(HttpClient.Method.PUT)
                        .body(userRequest)
                        .build());

        return null;
    }

    @Override
    public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
        FromUserProfileController callbacks = null;
        if (_managerListener != null && _managerListener.get() != null) {
            callbacks = (FromUserProfileController)_managerListener.get();
        }
        if (callbacks != null) {
            try {
                // Empty content parses to null and is reported as malformed JSON. Content that is
                // not a JSON object throws and is caught below.
                Map<String, Object> map = _gson.fromJson(response.getContent(), Map.class);
                if(map == null) {
                    callbacks.onFailure(
                            new ObveFenError(
                                    String.format(
                                            Locale.getDefault(),
                                            "Malformed Json returned: [%s]",
                                            response.getContent()),
                                    response));
                } else {
                    ResultStatus resultStatus = new ResultStatus(map);
                    // Both kinds are handled the same way: the reply carries a user, which is
                    // merged into currentUser, and the listener receives the cached object, not
                    // the parsed one.
                    if (resultStatus.checkStatus() && kind == User_KINDS.FETCH_USER) {
                        UserResult userResult = UserResult.make(map);
                        if (userResult != null) {
                            Set<String> updatedFields = updateCurrentUserFromResponse(userResult);
                            callbacks.onUserUpdated(currentUser, updatedFields);
                        } else {
                            callbacks.onFailure(
                                    new ObveFenError(
                                            String.format(
                                                    "Didn't get a Result: %s",
                                                    response.getContent()),
                                            response));
                        }
                    } else if (resultStatus.checkStatus() && kind == User_KINDS.UPDATE_USER) {
                        UserResult userResult = UserResult.make(map);
                        if (userResult != null) {
                            Set<String> updatedFields = updateCurrentUserFromResponse(userResult);
                            callbacks.onUserUpdated(currentUser, updatedFields);
                        } else {
                            callbacks.onFailure(
                                    new ObveFenError(
                                            String.format(
                                                    "Didn't get a Result: %s",
                                                    response.getContent()),
                                            response));
                        }
                    } else {
                        // Reached when the status check fails. The code and message come from the
                        // errors map through UserErrors, and error is the raw fallback.
                        final UserErrors errors =
                                new UserErrors(resultStatus.error, resultStatus.errors);
                        callbacks.onFailure(new ObveFenError(
                                ObveFenError.Type.ServerError,
                                errors.getCode(),
                                errors.getMessage(),
                                errors.getRaw(),
                                response
                        ));
                    }
                }
            } catch (Exception e) {
                // Catches parse and cast problems, and also any exception thrown from the
                // listener's own onUserUpdated.
                callbacks.onFailure(new ObveFenError("User Response Failed", e));
            }
        }
    }

    /**
     * On the first reply, the parsed user becomes currentUser and updateUserWithDeltas(null)
     * supplies the field set. Later replies pass the new user's map as deltas to the existing
     * object, so that object is kept. The returned set is whatever that merge reports.
     */
    private Set<String> updateCurrentUserFromResponse(UserResult result) {
        Set<String> enabledPropertiesInResponse = null;
        if (currentUser == null) {
            currentUser = result.user;
            enabledPropertiesInResponse = currentUser.updateUserWithDeltas(null);
        } else {
            enabledPropertiesInResponse =
                    currentUser.updateUserWithDeltas(result.user.getUserMap());
        }
        return enabledPropertiesInResponse;
    }

    @Override
    public void onRequestFailed(ObveFenError error) {
        FromUserProfileController callbacks = null;
        if (_managerListener != null && _managerListener.get() != null) {
            callbacks = (FromUserProfileController) _managerListener.get();
        }
        if (callbacks != null) {
            callbacks.onFailure(error);
        }
    }

    @Override
    public void baseURL(URLBuilder builder, Map uriParams) {

        // A fetch asks for the user profile through the query parameter, while an update uses the
        // bare path. Any other kind leaves the URL unset.
        if(builder.getKind().equals(User_KINDS.FETCH_USER)) {
            builder.url(":host/api/v1/apps/:appid/me?user[user_profile]=true");
        } else if(builder.getKind().equals(User_KINDS.UPDATE_USER)){
            builder.url(":host/api/v1/apps/:appid/me");
        }
    }

    private static class UserResult {

        private final CoreSMPUser user;

        public UserResult(Map<String, Object> json) {
            // remove takes the user entry out of the response map, so after parsing, the map no
            // longer holds it.
            user = CoreSMPUser.make((Map<String, Object>) json.remove("user"));
        }

        public CoreSMPUser getUser() { return user; }

        public static UserResult make(Map<String, Object> json) {
            // Returns null only for a null map. A map without a user entry still yields a
            // UserResult, holding whatever CoreSMPUser.make returns for null.
            return json == null ? null : new UserResult(json);
        }

    }

    private static class UserErrors {

        private final Map<String, Object> error;
        private final Map<String, Object> errors;

        public UserErrors(Map<String, Object> error, Map<String, Object> errors) {
            this.error = error;
            this.errors = errors;
        }

        public String getCode() {
            return (errors == null ||
                    errors.get("code") == null) ?
                    "Unknown code" : (String) errors.get("code") ;
        }

        /**
         * Looks for a top-level message, then user.base. A user entry without base, or no errors
         * map at all, yields "UNKNOWN issue".
         */
        public String getMessage() {
            if (errors != null) {
                if (errors.get("message") != null) {
                    return (String) errors.get("message");
                } else if (errors.get("user") != null) {
                    if (((Map<String, Object>) errors.get("user")).get("base") != null) {
                        return (String) ((Map<String, Object>) errors.get("user")).get("base");
                    }
                }
            }
            return "UNKNOWN issue";
        }

        /**
         * Prefers the detailed errors map and falls back to the top-level error map.
         */
        public Map<String, Object> getRaw() {
            return errors != null ? errors : error;
        }
    }

    public SMPUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Replaces the cached user without merging, then notifies the listener with null as the
     * changed-field set.
     */
    public void setCurrentUser(CoreSMPUser user) {
        currentUser = user;
        callUpdateUser(null);
    }

    public void resetCurrentUser() {
        // Clears the cached user; the listener is still called with onUserUpdated, receiving a
        // null user.
        setCurrentUser(null);
    }

    /**
     * Applies a partial update to the cached user. While no user is cached, it does nothing and
     * notifies no one.
     */
    public void updateCurrentUserWithDeltas(Map<String, Object> deltasMap) {
        if (currentUser != null) {
            Set<String> updatedFields = currentUser.updateUserWithDeltas(deltasMap);
            callUpdateUser(updatedFields);
        }
    }

    /**
     * Notification path shared by the local changes; it does nothing when the listener is gone.
     */
    private void callUpdateUser(Set<String> updatedFields) {
        FromUserProfileController callbacks = null;
        if (_managerListener != null && _managerListener.get() != null) {
            callbacks = (FromUserProfileController) _managerListener.get();
        }
        if (callbacks != null) {
            callbacks.onUserUpdated(currentUser, updatedFields);
        }
    }
}

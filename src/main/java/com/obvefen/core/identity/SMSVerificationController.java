/*
 * Drives phone verification by SMS: sending a code to a phone number, checking a code the user
 * typed, and fetching the current verification state. Each public method validates its input
 * locally and returns an ObveFenError without any network call when the input is bad. Otherwise it
 * queues a request tagged with a kind and returns null. The server's answer arrives later through
 * onComplete or onRequestFailed, which parse it and call the matching method on the listener held
 * in _managerListener. baseURL picks the endpoint path by kind, so a kind that neither handles
 * explicitly falls into the else branch of both.
 */
package com.obvefen.core.identity;

import android.content.Context;
import android.util.Log;

import com.obvefen.R;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.api.identity.data.SMSVerification;
import com.obvefen.core.Session;
import com.obvefen.core.Util;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.base.ResultStatus;
import com.obvefen.core.identity.data.CoreSMSVerification;
import com.obvefen.core.identity.data.SendCodeRequest;
import com.obvefen.core.identity.data.VerificationCode;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;
import com.obvefen.net.s2s.URLBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SMSVerificationController extends BaseController {

    /**
     * Kinds tag each request. onComplete uses them to choose which listener method receives a
     * successful result, and baseURL uses them to choose the path.
     */
    public enum SMS_Verification_KINDS implements RequestProcessor.KINDS {
        SEND_MESSAGE,
        VERIFY_CODE,
        FETCH_STATUS
    }

    private static final String TAG = "ObveFen.SMSCtrlr";

    /**
     * There is one success method per kind; every error goes to the inherited onFailure instead.
     */
    public interface FromSMSVerificationController extends CallbackFromController {
        void onSMSVerificationMessageSent(SMSVerification smsVerification);
        void onSMSVerificationCodeChecked(SMSVerification smsVerification);
        void onSMSVerificationFetched(SMSVerification smsVerification);
    }

    /**
     * Read from the session when the controller is constructed, and used here only to load
     * localised validation messages.
     */
    private Context _sessionContext = Session.getSession().getApplicationContext();
    private ObveFen obveFen;

    public SMSVerificationController(CallbackFromController manager) {
        super(manager);
        obveFen = ObveFen.getInstance();
    }

    /**
     * A number that Util.isPhoneNumberValid refuses is rejected before any request. A null return
     * means the POST was queued, not that an SMS was sent; that is reported later through
     * onSMSVerificationMessageSent.
     */
    public ObveFenError sendSMSVerificationMessage(String phoneNumber) {

        if(!Util.isPhoneNumberValid(phoneNumber)) {

            Log.e(TAG, "Failed! Please make sure to provide a valid phone number.");

            return new ObveFenError(ObveFenError.Type.ValidationError,
                    "phone_number_invalid",
                    _sessionContext.getString(R.string.phone_number_invalid));
        }

        // The number travels in a SendCodeRequest body; baseURL maps SEND_MESSAGE to the base sms
        // path.
        postHttp(SMS_Verification_KINDS.SEND_MESSAGE,
                new HttpRequestBuilder(HttpClient.Method.POST)
                        .body(new SendCodeRequest(phoneNumber))
                        .build());

        return null;
    }

    /**
     * Only null and empty codes are rejected here. Any other string, including whitespace, is sent
     * as it is, and a server rejection comes back through onComplete as a ServerError.
     */
    public ObveFenError checkSMSVerificationCode(String code) {

        if(code == null || code.isEmpty()) {

            Log.e(TAG, "Failed! Please make sure to provide a verification code.");

            return new ObveFenError(ObveFenError.Type.ValidationError,
                    "code_not_present",
                    _sessionContext.getString(R.string.code_not_present));
        }

        postHttp(SMS_Verification_KINDS.VERIFY_CODE,
                new HttpRequestBuilder(HttpClient.Method.POST)
                        .body(new VerificationCode(code))
                        .build());

        return null;
    }

    /**
     * Unlike the other two calls, this one requires a signed-in user, checked through ObveFen's
     * current user before the GET is queued.
     */
    public ObveFenError fetchSMSVerification() {

        // If the user is not signed-in, we should return an error about that
        if(!obveFen.getUser().isLoggedIn()) {
            Log.e(TAG, "Failed! Please make sure a user is signed in.");
            return new ObveFenError(ObveFenError.Type.ValidationError,
                    "no_user",
                    _sessionContext.getString(R.string.no_user));
        }

        getHttp(SMS_Verification_KINDS.FETCH_STATUS,
                new HttpRequestBuilder(HttpClient.Method.GET)
                        .build());

        return null;
    }

    @Override
    public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
        // The listener is looked up on each completion; if it is gone, the response is dropped
        // without any callback.
        FromSMSVerificationController callbacks = null;
        if (_managerListener != null && _managerListener.get() != null) {
            callbacks = (FromSMSVerificationController)_managerListener.get();
        }
        if (callbacks != null) {
            try {
                // Gson returns null for empty content, which is reported as malformed JSON.
                // Content that is not a JSON object throws instead and lands in the catch below.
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
                    // ResultStatus reads the status fields from the parsed map; the body is turned
                    // into an SMSVerification only when checkStatus passes.
                    ResultStatus resultStatus = new ResultStatus(map);
                    if (resultStatus.checkStatus()) {
                        // All three kinds build the same SMSVerification from the map; they differ
                        // only in which listener method receives it.
                        if(kind == SMS_Verification_KINDS.SEND_MESSAGE) {
                            SMSVerification sendSMSVerificationResult = CoreSMSVerification.make(map);
                            if (sendSMSVerificationResult != null) {
                                callbacks.onSMSVerificationMessageSent(sendSMSVerificationResult);
                            } else {
                                callbacks.onFailure(
                                        new ObveFenError(String.format("Didn't get " +
                                                "a Result: %s", response.getContent()), response));
                            }
                        } else if(kind == SMS_Verification_KINDS.VERIFY_CODE) {
                            SMSVerification checkCodeResult = CoreSMSVerification.make(map);
                            if (checkCodeResult != null) {
                                callbacks.onSMSVerificationCodeChecked(checkCodeResult);
                            } else {
                                callbacks.onFailure(
                                        new ObveFenError(String.format("Didn't get " +
                                                "a Result: %s", response.getContent()), response));
                            }
                        } else if(kind == SMS_Verification_KINDS.FETCH_STATUS) {
                            SMSVerification sendSMSVerificationResult = CoreSMSVerification.make(map);
                            if (sendSMSVerificationResult != null) {
                                callbacks.onSMSVerificationFetched(sendSMSVerificationResult);
                            } else {
                                callbacks.onFailure(
                                        new ObveFenError(
                                                String.format(
                                                        Locale.US,
                                                        "Didn't get a Result: [%s]",
                                                        response.getContent()),
                                                response));
                            }
                        }
                        else {
                            // Reached for a kind this controller does not define, even when the
                            // server reported success.
                            callbacks.onFailure(
                                    new ObveFenError(
                                            String.format("Didn't get a Result: %s",
                                                    response.getContent()), response));
                        }
                    } else {
                        // A failed status becomes a ServerError whose code and message SMSErrors
                        // extracts from the errors map; the raw payload is taken from ResultStatus
                        // itself.
                        final SMSErrors errors =
                                new SMSErrors(resultStatus.error, resultStatus.errors);
                        callbacks.onFailure(new ObveFenError(
                                ObveFenError.Type.ServerError,
                                errors.getCode(),
                                errors.getMessage(),
                                resultStatus.getRaw(),
                                response
                        ));
                    }
                }
            } catch (Exception e) {
                // Any exception while parsing or casting lands here, including one thrown from a
                // listener callback above, and is reported as a generic failure carrying the
                // exception.
                callbacks.onFailure(new ObveFenError("SMS Verification Response Failed", e));
            }
        }
    }

    @Override
    public void onRequestFailed(ObveFenError error) {
        FromSMSVerificationController callbacks = null;
        if (_managerListener != null && _managerListener.get() != null) {
            callbacks = (FromSMSVerificationController) _managerListener.get();
        }
        if (callbacks != null) {
            callbacks.onFailure(error);
        }
    }

    /**
     * VERIFY_CODE has its own path. Every other kind shares the base sms path: SEND_MESSAGE uses
     * it with POST and FETCH_STATUS with GET, so the HTTP method tells them apart.
     */
    @Override
    public void baseURL(URLBuilder builder, Map uriParams) {

        if (builder.getKind().equals(SMS_Verification_KINDS.VERIFY_CODE)) {
            builder.url(":host/api/v1/apps/:appid/verifications/sms/verifycode");
        } else {
            builder.url(":host/api/v1/apps/:appid/verifications/sms");
        }
    }

    /**
     * Extracts a displayable code and message from the server's error maps; only errors is
     * searched, and error serves solely as the raw fallback.
     */
    private static class SMSErrors {

        private final Map<String, Object> error;
        private final Map<String, Object> errors;

        public SMSErrors(Map<String, Object> error, Map<String, Object> errors) {
            this.error = error;
            this.errors = errors;
        }

        /**
         * Falls back to "Unknown code" when errors is absent or holds no code entry.
         */
        public String getCode() {
            return (errors == null ||
                    errors.get("code") == null) ?
                    "Unknown code" : (String) errors.get("code") ;
        }

        /**
         * Searches in order for a top-level message, then user.base, then verification.code. Only
         * the first key present is examined, so a user entry without base yields "UNKNOWN issue"
         * even if verification.code exists.
         */
        public String getMessage() {
            if (errors != null) {
                if (errors.get("message") != null) {
                    return (String) errors.get("message");
                } else if (errors.get("user") != null) {
                    if (((Map<String, Object>) errors.get("user")).get("base") != null) {
                        return (String) ((Map<String, Object>) errors.get("user")).get("base");
                    }
                } else if (errors.get("verification") != null) {
                    if (((Map<String, Object>) errors.get("verification")).get("code") != null) {
                        final Object obj = ((Map<String, Object>) errors.get("verification")).get("code");
                        String result = "";
                        // verification.code may be a single string or a list. For example, ["is
                        // invalid", "has expired"] is joined into "is invalid, has expired". An
                        // empty list, or any other type, gives an empty string.
                        if (obj instanceof String) {
                            result = (String)obj;
                        } else if (obj instanceof List) {
                            final List<String> stringList = (List<String>)obj;
                            for (String str : stringList) {
                                result += (result.length() > 0 ? ", " + str : str);
                            }
                        }
                        return result;
                    }
                }
            }
            return "UNKNOWN issue";
        }

        /**
         * Prefers the detailed errors map and falls back to the top-level error map, which gives
         * null when both are absent.
         */
        public Map<String, Object> getRaw() {
            return errors != null ? errors : error;
        }
    }

}

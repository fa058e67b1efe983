/*
 * Describes a failure as a value rather than an exception. Every constructor funnels into the
 * seven-argument one, the only place fields are assigned. Constructors that take no severity
 * default to Soft, and those that take no type use Unknown. The string constants are codes that
 * callers pass in as the code. Severity and data can still change after construction; type, code,
 * message, cause and raw reply are fixed.
 */
package com.obvefen.api;

import java.util.Map;

/**
 * The error a manager call returns, or that a listener's onFailure gets: its type, code, message
 * and what came with it (the raw reply, the request body, an exception).
 */
public class ObveFenError {

    public enum Type {
        NetworkError, ServerError, ValidationError, Unknown, InvalidState, PermissionError
    }

    public enum Severity {
        Soft, Hard
    }

    /**
     * Codes are kept as constants so that callers and checks compare the same strings. Passed to
     * the two-argument typed constructor, a code becomes the message as well.
     */
    public static final String coalitionNoOauthToken = "coalition_no_oauth_token";
    public static final String userUpdateNoRequest = "user_update_no_request";
    public static final String radiusTooSmall = "radius_too_small";
    public static final String nullMessage = "null_message";
    public static final String noUrlSpecified = "no_url_specified";
    public static final String noLocationSpecified = "no_location_specified";
    public static final String missingMessageActionOrURL = "missing_message_action_or_url";
    public static final String invalidHttpMethod = "invalid_http_method";
    public static final String genericNoRequest = "generic_no_request";
    public static final String contentNoExternalID = "content_no_external_id";
    public static final String contentNoContentID = "content_no_content_id";

    private Severity severity;
    private final Type type;
    private final String code;
    private final String message;
    private final Throwable throwable;
    private final Map<String, Object> raw;
    private Object data;

    /**
     * Message only: type Unknown, severity Soft, and no code, raw reply or data. toString
     * therefore prints "Soft Unknown (null): " followed by the message.
     */
    public ObveFenError(String message) {
        this(Type.Unknown, null, message, null, null);
    }

    public ObveFenError(String message, Object data) {
        this(Type.Unknown, null, message, null, data);
    }

    /**
     * The code is also the message.
     */
    public ObveFenError(Type type, String code) {
        this(type, code, code, null, null);
    }

    public ObveFenError(Type type, String code, String message) {
        this(type, code, message, null, null);
    }

    /**
     * A Throwable is kept as the cause, anything else as the data.
     */
    public ObveFenError(Type type, String message, Object dataOrThrowable) {
        // new ObveFenError(Type.NetworkError, "timeout", e), with an IOException e, stores e as
        // the cause and leaves data null. Passing a Map instead stores it as data. The code is
        // null in both cases.
        this(Severity.Soft, type, null, message,
                dataOrThrowable instanceof Throwable ? (Throwable) dataOrThrowable : null, null,
                dataOrThrowable instanceof Throwable ? null : dataOrThrowable);
    }

    public ObveFenError(Type type, String code, String message, Map<String, Object> raw) {
        this(type, code, message, raw, null);
    }

    public ObveFenError(Type type, String code, String message, Map<String, Object> raw, Object data) {
        this(Severity.Soft, type, code, message, null, raw, data);
    }

    /**
     * Every other constructor ends here. It stores the arguments as given, without null checks, so
     * any field may be null.
     */
    public ObveFenError(Severity severity, Type type, String code, String message, Throwable throwable,
                        Map<String, Object> raw, Object data) {
        this.severity = severity;
        this.type = type;
        this.code = code;
        this.message = message;
        this.throwable = throwable;
        this.raw = raw;
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    @Override
    public String toString() {
        // String.format writes null arguments as "null", so an error without a code prints as
        // "(null)".
        return String.format("%s %s (%s): %s", severity, type, code, message);
    }
}

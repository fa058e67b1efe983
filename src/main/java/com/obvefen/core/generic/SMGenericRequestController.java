/*
 * Sends a caller-built HttpRequest through the shared RequestProcessor under one request kind and
 * relays the outcome to the manager listener. sendRequest validates the request and dispatches on
 * its HTTP method. It returns an error instead of sending when the request is null, fails
 * validation or uses another method. The base URL comes from the keepAround entry base.url. The
 * response body must parse as a JSON map before the listener's onComplete runs; otherwise the
 * listener's onFailure gets an error.
 */
package com.obvefen.core.generic;

import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.core.base.BaseController;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;
import com.obvefen.net.s2s.URLBuilder;

import java.util.Locale;
import java.util.Map;

@SuppressWarnings("unused")
public class SMGenericRequestController extends BaseController {

    private static final String TAG = "ObveFen.GenericCtrlr";

    public SMGenericRequestController(CallbackFromController manager) {
        super(manager);
    }

    public ObveFenError sendRequest(HttpRequest request) {
        // Stays null on every path that hands the request to RequestProcessor, so a non-null
        // result means nothing was sent.
        ObveFenError e = null;

        if (null != request && request.validate()) {
            switch (request.getMethod()) {
                case GET:
                    RequestProcessor.get().getHttp(GENERIC_KINDS.GenericRequest, this.getClass(), request);
                    break;
                case POST:
                    RequestProcessor.get().postHttp(GENERIC_KINDS.GenericRequest, this.getClass(), request);
                    break;
                case PUT:
                    RequestProcessor.get().putHttp(GENERIC_KINDS.GenericRequest, this.getClass(), request);
                    break;
                case DELETE:
                    RequestProcessor.get().deleteHttp(GENERIC_KINDS.GenericRequest, this.getClass(), request);
                    break;
                default:
                    e = new ObveFenError(ObveFenError.Type.ValidationError, ObveFenError.invalidHttpMethod, String.format("Request is invalid: %s", request.toString()));
                    break;
            }
        } else {
            // Also reached for a null request, where %s formats the missing request as the text
            // null.
            e = new ObveFenError(ObveFenError.Type.ValidationError, ObveFenError.genericNoRequest, String.format("Request is invalid: %s", request));
        }

        return e;
    }

    @Override
    public void baseURL(URLBuilder builder, Map keepAround) {
        // Expects keepAround to contain base.url, and passes that value to the builder unchanged.
        builder.url((String) keepAround.get("base.url"));
    }

    private enum GENERIC_KINDS implements RequestProcessor.KINDS {
        GenericRequest
    }

    public interface FromGenericRequestController extends CallbackFromController {

        public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response);
    }

    @Override
    public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
        // When the manager listener is unset or gone, the result is dropped without any report.
        FromGenericRequestController callback = ((_managerListener != null && _managerListener.get() != null) ? (FromGenericRequestController) _managerListener.get() : null);
        if (callback != null) {

            // Tells parse failures apart from exceptions thrown later by the listener, since the
            // catch block treats the two differently.
            boolean parsed = false;
            try {
                // The parsed map serves only as a format check; the listener receives the original
                // response, not raw.
                Map raw = _gson.fromJson(response.getContent(), Map.class);
                parsed = true;
                if (raw == null) {
                    callback.onFailure(new ObveFenError(
                            String.format(Locale.getDefault(), "Malformed Json returned: [%s]", response.getContent()), response
                    ));
                } else {
                    callback.onComplete(kind, request, response);
                }
            } catch (Exception e) {
                // An exception thrown by callback.onComplete is logged; it is not also reported as a failure.
                if (parsed) {
                    Log.e(TAG, "Listener failed on the response", e);
                    return;
                }
                // Only parse failures reach this line, and they are reported as a generic failure
                // without the exception's detail.
                callback.onFailure(new ObveFenError("User Response Failed", response));
            }
        }
    }

    @Override
    public void onRequestFailed(ObveFenError error) {
        FromGenericRequestController callback = ((_managerListener != null && _managerListener.get() != null) ? (FromGenericRequestController) _managerListener.get() : null);
        if (callback != null) {
            callback.onFailure(error);
        }
    }

    private class GenericError {
        public GenericError(String content, Throwable error) {

        }
    }
}

/*
 * Collects a request's URL template, method, params, body and headers through chained setters and
 * turns them into the final URL and JSON body. buildURL fills the :host, :appid and :login_host
 * placeholders from the current Session and, for GET only, appends the params as a query string.
 * RequestProcessor makes one per attempt, lets the controller set the URL through baseURL, then
 * reads the URL, JSON, method and headers to send.
 */
package com.obvefen.net.s2s;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.obvefen.core.Session;
import com.obvefen.net.http.HttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Headers;

/**
 * Builds the actual request URL and JSON body, and keeps the RequestProcessor kind of the request.
 */

public class URLBuilder {
    private final static String TAG = "ObveFen.URLBuilder";
    private final Gson _gson = new Gson();
    private String _url;
    private Object _body;
    private Map<String, String> _params;
    private HttpClient.Method _method;
    private final RequestProcessor.KINDS _kind;
    private Headers.Builder _headers;

    public URLBuilder(final RequestProcessor.KINDS kind) {
        _kind = kind;
    }

    public String buildURL() throws IllegalArgumentException {

        String _uri;
        final Session session = Session.getSession();
        final String host = session.getSessionsURL();
        final String appid = Session.getSession().getAppKeyHelper().getAppKey();

        final String loginhost = session.getLoginURL();

        // Returns null rather than throwing when the template or either session value is missing.
        if (this._url == null || host == null || appid == null) {
            Log.e(TAG, String.format(Locale.US, "Cannot build url! _url: %s, host: %s, appid: %s", this._url, host, appid));
            return null; // bail here.
        }

        // Example: template ":host/v1/:appid/items" with host "h" and app key "a" gives
        // "h/v1/a/items"; String.replace substitutes every occurrence.
        _uri = this._url.replace(":host", host).replace(":appid", appid);

        // A missing login URL is an error only when the unsubstituted template contains
        // :login_host.
        if (loginhost == null) {
            if (this._url.contains(":login_host")) {
                throw new IllegalArgumentException();
            }
        } else {
            _uri = _uri.replace(":login_host", loginhost);
        }

        // _method must be set first, since switching on a null enum throws NullPointerException.
        // Example: a GET with params {q=1} gives "h/v1/a/items?q=1".
        switch (_method) {
            case GET:
                if (_params != null) {
                    final String theParams = toParams(_params);
                    Log.d(TAG, String.format(">>>>> :%s",theParams));
                    // An empty map gives an empty string, so no bare "?" is added.
                    if (theParams != null && !theParams.isEmpty()) {
                        _uri = String.format("%s?%s", _uri, theParams);
                    }
                }
        }

        return _uri;
    }

    /**
     * Joins key=value pairs with & in the map's iteration order, inserting keys and values without
     * URL encoding.
     */
    private String toParams(final Map<String, String> params) {
        final List<String> parts = new ArrayList<>();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            parts.add(entry.getKey() + "=" + entry.getValue());
        }

        Log.d(TAG,"Params: " + TextUtils.join("&", parts));
        return TextUtils.join("&", parts);
    }

    public URLBuilder url(final String url) {
        this._url = url;
        return this;
    }

    public URLBuilder body(final Object body) {
        this._body = body;
        return this;
    }

    public URLBuilder params(final Map<String, String> params) {
        _params = params;
        return this;
    }


    public URLBuilder method(final HttpClient.Method method) {
        this._method = method;
        return this;
    }

    public URLBuilder headers(final Headers.Builder headers) {
        this._headers = headers;
        return this;
    }

    public HttpClient.Method getMethod() {
        return _method;
    }

    /**
     * If Gson throws, the error is logged and the fallback below applies. DELETE, or a POST with
     * no body, sends "{}".
     */
    public String buildJSON() {
        if (_body != null && (_method == HttpClient.Method.POST || _method == HttpClient.Method.PUT)) {
            try {
                Log.d(TAG, _body.getClass().getName() + ":" + _body.getClass().getSimpleName());
                return _gson.toJson(_body);
            } catch (Throwable t) {
                Log.e("ObveFen.Builder", t.getMessage());
            }
        }

        return _method == HttpClient.Method.GET ? null : "{}";
    }

    public RequestProcessor.KINDS getKind() {
        return _kind;
    }

    public Object getBody() {
        return _body;
    }

    public Headers.Builder getHeaders() {
        return _headers;
    }
}

/*
 * Gathers an HTTP request's method, URL, query parameters, body, headers and keep-around values
 * through chained setters. build then passes the builder itself to HttpRequest, which reads them
 * through the getters. The method is fixed at construction. The other fields can be set in any
 * order, and a later call replaces an earlier one, except for headers and keep-around values,
 * which add up.
 */
package com.obvefen.api.generic;

import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

/**
 * Builds the HttpRequest a controller hands to the RequestProcessor.
 */
public class HttpRequestBuilder {

    /**
     * The keepAround entry under which SMGenericRequestController looks up the URL.
     */
    private static final String BASE_URL = "base.url";

    private final HttpClient.Method method;
    private Object body;
    private String url;
    private Map<String, String> params;
    /**
     * Created up front, so getKeepAround never returns null. params, body, url and headers stay
     * null until they are set.
     */
    private final Map<String, Object> keepAround = new HashMap<>();
    private Headers.Builder headers;

    public HttpRequestBuilder(HttpClient.Method method) {
        this.method = method;
    }

    public HttpRequestBuilder body(Object body) {
        this.body = body;
        return this;
    }

    public HttpRequestBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    /**
     * Merged into the values kept so far.
     */
    public HttpRequestBuilder keepAround(Map<String, Object> keepAround) {
        if (keepAround != null) {
            this.keepAround.putAll(keepAround);
        }
        return this;
    }

    public HttpRequestBuilder header(String name, String value) {
        // The header builder is created on the first header. add keeps a repeated name as an extra
        // value instead of replacing the earlier one.
        if (headers == null) {
            headers = new Headers.Builder();
        }
        headers.add(name, value);
        return this;
    }

    public HttpRequestBuilder baseURL(String url) {
        this.url = url;
        // The URL is also recorded under BASE_URL. A keepAround map passed later with that key
        // overwrites it, and calling baseURL again afterwards puts the URL back.
        keepAround.put(BASE_URL, url);
        return this;
    }

    public HttpRequest build() {
        return new HttpRequest(this);
    }

    public HttpClient.Method getMethod() {
        return method;
    }

    public Object getBody() {
        return body;
    }

    public String getURL() {
        return url;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<String, Object> getKeepAround() {
        return keepAround;
    }

    public Headers.Builder getHeaders() {
        return headers;
    }
}

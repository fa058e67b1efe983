/*
 * Holds one outgoing request's method, URL, body, parameters, extra headers and a keepAround map,
 * all taken from an HttpRequestBuilder at construction. The fields are final and nothing in the
 * class reassigns them.
 */
package com.obvefen.net.http;

import com.obvefen.api.generic.HttpRequestBuilder;

import java.util.Map;

import okhttp3.Headers;

/**
 * Class for handling HTTP requests
 */
public class HttpRequest
{
    private final HttpClient.Method method;         // HTTP method (POST, GET...)
    private final Object body;
    private final String url;                       // Endpoint URL
    private final Map<String, String> params;       // Parameters send to server during request
    private final Map<String, Object> keepAround;
    private final Headers.Builder headers;            // Extra header information

    public HttpRequest(
            HttpRequestBuilder builder
    )
    {
        this.method = builder.getMethod();
        this.body = builder.getBody();
        this.url = builder.getURL();
        this.params = builder.getParams();
        this.keepAround = builder.getKeepAround();
        this.headers = builder.getHeaders();
    }

    public HttpClient.Method getMethod()
    {
        return method;
    }

    public String getBaseURL()
    {
        return url;
    }

    public Map<String, String> getParams()
    {
        return params;
    }

    public Object getBody()
    {
        return body;
    }

    public Map getKeepAround()
    {
        return keepAround;
    }

    public Headers.Builder getHeaders()
    {
        return headers;
    }

    public boolean validate()
    {
        // validate returns false for a GET that carries a body, or when the URL is null. For
        // example, a GET with a null body and a URL passes, while a POST with a body but no URL
        // fails. A null method is not rejected.
        return !( ( method == HttpClient.Method.GET) && ( body != null ) ) && ( url != null );
    }
}

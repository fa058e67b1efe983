/*
 * Carries the result of one HTTP exchange: status code, raw body text, ObveFenError, exception and
 * reply headers. It also holds the body parsed as JSON into a map, exposed to GenericResponse
 * callers through getBodyMap.
 */
package com.obvefen.net.http;

import com.google.gson.Gson;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.generic.GenericResponse;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

public class HttpResponse implements GenericResponse
{
    private final int                statusCode;
    private final String response;
    private final ObveFenError error;

    private final Headers headerFields;
    private final Throwable exception;
    private Map resultMap;


    public HttpResponse(
            int statusCode,
            String response,
            ObveFenError error,
            Throwable exception,
            Headers headerFields
    )
    {
        this.statusCode = statusCode;
        this.response = response;
        this.error = error;
        this.exception = exception;
        this.headerFields = headerFields;

        //try and convert the JSON 
        try
        {
            // Gson returns null for a null or empty body, so getBodyMap can return null after a
            // failed request. A body that is not a JSON object, such as an array or plain text,
            // throws here and yields an empty map. JSON numbers become Double values.
            resultMap = new Gson().fromJson( response, Map.class );
        }
        catch( Exception e )
        {
            resultMap = new HashMap();
        }
    }

    public String getContent()
    {
        return response;
    }

    @Override
    public Map<String, Object> getBodyMap()
    {
        return resultMap;
    }

    @Override
    public int getStatusCode()
    {
        return statusCode;
    }

    @Override
    public ObveFenError getError()
    {
        return error;
    }

    public Headers getHeaders()
    {
        return headerFields;
    }

    public Throwable getException()
    {
        return exception;
    }

}

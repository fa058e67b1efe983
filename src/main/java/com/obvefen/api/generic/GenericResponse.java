package com.obvefen.api.generic;

import com.obvefen.api.ObveFenError;

import java.util.Map;

/**
 * What a generic request's reply offers its caller: the parsed body, the status and any error.
 */
public interface GenericResponse {

    Map<String, Object> getBodyMap();

    int getStatusCode();

    ObveFenError getError();
}

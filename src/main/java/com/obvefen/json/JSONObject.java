package com.obvefen.json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An org.json object whose getJSONArray answers null for a missing or non-array value instead of
 * throwing.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSONArray getJSONArray(String name) {
        return optJSONArray(name);
    }
}

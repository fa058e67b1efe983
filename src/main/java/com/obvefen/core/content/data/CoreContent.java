/*
 * Holds one content item read from a decoded JSON map, for both list and single fetches in the
 * content controller. The constructor removes each known key from the map it is given, so the
 * caller's map is changed. Getters return the stored values, and the state string is mapped to an
 * enum on each call.
 */
package com.obvefen.core.content.data;

import com.obvefen.api.content.data.Content;
import com.obvefen.core.Util;

import java.util.Map;

public class CoreContent implements Content {

    private String id;
    private String external_id;
    private String name;
    private String type;
    private String state;
    private int weight;
    private String description;
    private String image;
    private String created_at;
    private String updated_at;
    private String expires_on;

    Map<String, Object> metadata;

    public static Content make(Map raw) {

        return raw == null ? null : new CoreContent(raw);
    }

    /**
     * Protected, so callers go through make, which returns null for a null map. Times are kept as
     * the raw strings, and weight goes through Util.intValue with 0 as its second argument.
     */
    protected CoreContent(Map raw) {

       id = Util.makeID(raw.remove("id"));
       external_id = Util.makeID(raw.remove("external_id"));

       name = (String) raw.remove("name");
       type = (String) raw.remove("type");
       state  = (String) raw.remove("state");

       weight = Util.intValue(raw.remove("weight"), 0);

       description = (String) raw.remove("description");

       image = (String) raw.remove("image");

       created_at = (String) raw.remove("created_at");
       updated_at = (String) raw.remove("updated_at");
       expires_on = (String) raw.remove("expires_on");

       metadata = (Map) raw.remove("metadata");
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getExternalID() {
        return external_id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Content.ContentState getState() {

        // Matching is exact and case-sensitive. "live" gives LIVE and "preview" gives PREVIEW,
        // while null, "Live" or any other text gives UNKNOWN.
        return state == null ? Content.ContentState.UNKNOWN :
                state.equals("live") ? Content.ContentState.LIVE :
                        state.equals("preview") ? Content.ContentState.PREVIEW :
                                ContentState.UNKNOWN;
    }

    @Override
    public String getDescription() {

        return description;
    }

    @Override
    public int getWeight() {

        return weight;
    }

    @Override
    public String getImageURL() {

        return image;
    }

    @Override
    public Map<String, Object> getMetadata() {
        // Returns the map taken from the reply itself, not a copy.
        return metadata;
    }

    @Override
    public String getCreatedTime() {
        return created_at;
    }

    @Override
    public String getExpiresTime() {
        return expires_on;
    }

    @Override
    public String getUpdatedTime() {
        return updated_at;
    }
}

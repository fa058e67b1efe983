/*
 * Represents one inbox message. It is built either from a decoded JSON map, taking the known keys
 * out and keeping the rest as extras, or from just an ID and a state for entries known only from a
 * state-update reply. Its static helpers convert between the server's lower-case state strings and
 * STATE_TYPES. The controller calls setState to apply confirmed changes to cached messages.
 */
package com.obvefen.core.inbox.data;

import com.obvefen.api.inbox.data.InboxMessage;
import com.obvefen.core.Util;

import java.util.Collections;
import java.util.Map;

public class CoreInboxMessage implements InboxMessage {
    private String id;
    private String external_id;
    private String created_at;
    private String expires_on;
    private InboxMessage.STATE_TYPES state;
    private String type;
    private String subject;
    private String image;
    private Map metadata;
    private Map data;
    private Map extras;

    /**
     * Each known key is removed from raw, so extras ends as an unmodifiable view of the same map
     * holding only the keys not read here. Later changes to raw would show through it.
     */
    public CoreInboxMessage(Map raw) {
        id = Util.makeID(raw.remove("id"));
        external_id = (String) raw.remove("external_id");
        created_at = (String) raw.remove("created_at");
        expires_on = (String) raw.remove("expires_on");
        state = stringToState((String) raw.remove("state"));
        type = (String) raw.remove("type");
        subject = (String) raw.remove("subject");
        image = (String) raw.remove("image");
        metadata = (Map) raw.remove("metadata");
        data = (Map) raw.remove("data");
        extras = Collections.unmodifiableMap(raw);
    }

    /**
     * Leaves every field except id and state null, so getters such as getExtras and getMetaData
     * return null for such messages.
     */
    public CoreInboxMessage(String id, String state) {
        this.id = id;
        this.state = CoreInboxMessage.stringToState(state);
    }

    public CoreInboxMessage(String id, STATE_TYPES state) {
        this.id = id;
        this.state = state;
    }

    @Override
    public String getCreatedTime() {
        return created_at;
    }

    @Override
    public String getBody() {
        // Reads the body entry of the data map, which only the map constructor sets.
        return (String) data.get("body");
    }

    @Override
    public String getExpirationTime() {
        return expires_on;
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
    public String getSubject() {
        return subject;
    }

    @Override
    public String getImageURL() {
        return image;
    }

    @Override
    public Map getMetaData() {
        return metadata;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public STATE_TYPES getState() {
        return state;
    }

    public void setState(STATE_TYPES state) {
        this.state = state;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Map<String, Object> getExtras() {
        return extras;
    }

    @Override
    public String stateToString() {
        String stype;
        // UNKNOWN and any unlisted value give "error", which stringToState maps back to UNKNOWN.
        // READ, DELETED, NEW and UNKNOWN therefore convert back to themselves.
        switch (state) {
            case READ:
                stype = "read";
                break;
            case DELETED:
                stype = "deleted";
                break;
            case NEW:
                stype = "new";
                break;
            case UNKNOWN:
            default:
                stype = "error";
                break;
        }

        return stype;
    }

    public static STATE_TYPES stringToState(String stype) {
        STATE_TYPES state;

        if (stype == null) {
            state = STATE_TYPES.UNKNOWN;
        } else {
            // Matching is exact and case-sensitive. "Read" or "READ" gives UNKNOWN, as do null and
            // any other text.
            switch (stype) {
                case "read":
                    state = STATE_TYPES.READ;
                    break;
                case "deleted":
                    state = STATE_TYPES.DELETED;
                    break;
                case "new":
                    state = STATE_TYPES.NEW;
                    break;
                default:
                    state = STATE_TYPES.UNKNOWN;
                    break;
            }
        }

        return state;
    }

    public static InboxMessage make(Map raw) {
        return raw == null ? null : new CoreInboxMessage(raw);
    }
}

/*
 * Builds the payload for creating an inbox message. The constructors fill a private nested holder
 * with subject, data and metadata, and fold a non-empty body into the data map under the "body"
 * key. Package-private setters can overwrite single fields afterwards.
 */
package com.obvefen.api.inbox.data;

import java.util.HashMap;
import java.util.Map;

/**
 * @publicApi
 *
 * NewInboxMessage object takes a <em>subject</em> and an optional <em>body</em>, data and metadata to create a new message.
 *
 * @see com.obvefen.api.inbox.InboxManager
 *
 */
public class NewInboxMessage {

    private CreateInboxMessage message;

    public NewInboxMessage(String subject, String body, Map<String, Object> data, Map<String, Object> metadata) {
        message = new CreateInboxMessage();
        message.subject = subject;
        message.data = data;
        message.metadata = metadata;
        // A null or empty body adds nothing. When data is null a new map is made; otherwise the
        // caller's own map receives the body entry.
        if (body != null && !body.isEmpty()) {
            if (message.data == null) {
                message.data = new HashMap<String, Object>();
            }
            message.data.put("body", body);
        }
    }

    public NewInboxMessage(String subject) {
        this(subject, null, null, null);
    }

    public NewInboxMessage(String subject, String body) {
        this(subject, body, null, null);
    }

    void setExternalID(String externalID) {
        message.externalID = externalID;
    }

    void setSubject(String subject) {
        message.subject = subject;
    }

    void setImageURL(String imageURL) {
        message.imageURL = imageURL;
    }

    void setMetaData(Map<String, Object> metaData) {
        message.metadata = metaData;
    }

    /**
     * Replacing data after construction can drop a body entry the constructor added.
     */
    void setData(Map<String, Object> data) {
        message.data = data;
    }

    private static class CreateInboxMessage {
        public Map<String, Object> data;
        public String externalID;
        public Map<String, Object> metadata;
        public String subject;
        public String imageURL;
    }
}

package com.obvefen.api.inbox.data;

import java.util.Map;

/**
 * @publicApi
 *
 * Contains the data of a message.
 * @see com.obvefen.api.inbox.InboxManager
 *
 */
public interface InboxMessage {

    /**
     * toLowerCase builds its string from name(), so renaming a constant changes its lowercase form
     * too.
     */
    enum STATE_TYPES {

        NEW,
        READ,
        DELETED,
        UNKNOWN;

        /**
         * Gives the lowercase name, e.g. READ becomes "read"; UNKNOWN alone maps to "error"
         * instead of "unknown". toString still returns the upper-case name.
         */
        public String toLowerCase() {
            return this.equals(UNKNOWN) ? "error" : name().toLowerCase();
        }
    }

    /**
     * Return message's ID created by ObveFen.
     * @return the ID of the message.
     */
    String getID();

    /**
     * Return message's subject.
     * @return the subject of the message.
     */
    String getSubject();

    /**
     * Return message's image URL.
     * @return URI of the message image.
     */
    String getImageURL();

    /**
     * Return message's creation time.
     * @return the creation time of the message.
     */
    String getCreatedTime();

    /**
     * Return message's expiration time.
     * @return the expiration time of the message.
     */
    String getExpirationTime();

    /**
     * Return message's data.
     * @return the data object of the message.
     */
    Object getData();

    /**
     * Return message's metadata.
     * @return the metadata of the message.
     */
    Map getMetaData();

    /**
     * Return message's body
     * @return
     */
    String getBody();

    /**
     * Return message's external ID.
     * @return
     */
    String getExternalID();

    /**
     * Return message's extra parameters.
     * @return
     */
    Map<String, Object> getExtras();

    /**
     * Return message's state. One of {@link STATE_TYPES}.
     * @return
     */
    STATE_TYPES getState();

    /**
     * Return the type of the message.
     * @return
     */
    String getType();

    /**
     * Simple String utility to convert a STATE_TYPE into its corresponding mapping name.
     * {@link STATE_TYPES}
     * @return
     */
    String stateToString();
}

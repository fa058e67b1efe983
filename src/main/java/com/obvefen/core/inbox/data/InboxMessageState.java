/*
 * Pairs a message ID with a state stored as text. It serves both as an element of state-update
 * request bodies and as a parsed entry of update replies, and it converts the text to STATE_TYPES
 * on each read.
 */
package com.obvefen.core.inbox.data;

import com.obvefen.api.inbox.data.InboxMessage;
import com.obvefen.core.Util;

import java.util.Collections;
import java.util.Map;

public class InboxMessageState {
    private final String id;
    private final String state;

    private Map extras;

    public InboxMessageState(InboxMessage.STATE_TYPES state, String inboxMessageID) {
        this.id = inboxMessageID;
        this.state = state.toLowerCase();

        this.extras = null;
    }

    public InboxMessageState(String state, String inboxMessageID) {
        this.id = inboxMessageID;
        this.state = state;

        this.extras = null;
    }

    public InboxMessageState(Map raw) {
        id = Util.makeID(raw.remove("id"));
        state = (String) raw.remove("state");

        // Keeps the keys left after id and state as extras; the other constructors set extras to
        // null.
        extras = Collections.unmodifiableMap(raw);
    }

    public String getID() {
        return this.id;
    }

    public InboxMessage.STATE_TYPES getState() {
        // Only exactly "read", "deleted" or "new" give a known state.
        return CoreInboxMessage.stringToState(state);
    }

    public static InboxMessageState make(Map raw) {
        return raw == null ? null : new InboxMessageState(raw);
    }

}

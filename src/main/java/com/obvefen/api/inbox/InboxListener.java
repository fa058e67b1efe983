package com.obvefen.api.inbox;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.inbox.data.InboxMessage;
import com.obvefen.core.base.BaseManager;

import java.util.List;

/**
 * @publicApi
 *
 * Inbox callback interface to receive notifications from InboxManager.
 * @see InboxManager
 *
 */
public interface InboxListener extends BaseManager.CallbackFromManager {

    /**
     * Developers need to register this callback in order to receive notifications when messages have fetched.
     * @param messages The message objects asynchronously fetched.
     * @see InboxManager#fetchInboxMessages()
     */
    void onInboxMessagesFetched(List<InboxMessage> messages);

    /**
     * Developers need to register this callback in order to receive notifications when messages states have updated.
     * @param messages The message objects that has updated the states.
     * @see InboxManager#updateInboxMessagesState(List, InboxMessage.STATE_TYPES)
     * @see InboxManager#updateInboxMessageState(InboxMessage, InboxMessage.STATE_TYPES)
     * @see InboxManager#updateInboxMessageState(String, InboxMessage.STATE_TYPES)
     * @see InboxMessage.STATE_TYPES
     */
    void onInboxMessagesStateUpdated(List<InboxMessage> messages);

    /**
     * Developers need to register this callback in order to receive notifications when a message has created.
     * @param message Newly created message object.
     * @see InboxManager#createInboxMessage(com.obvefen.api.inbox.data.NewInboxMessage)
     */
    void onInboxMessageCreated(InboxMessage message);

    /**
     * Internal callback which is triggered when any request process failed.
     * @param error {@link com.obvefen.api.ObveFenError} object that contains a failure reason.
     */
    void onFailure(ObveFenError error);
}

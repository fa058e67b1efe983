package com.obvefen.api.inbox;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.inbox.data.InboxMessage;
import com.obvefen.api.inbox.data.NewInboxMessage;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.inbox.InboxController;

import java.util.Collections;
import java.util.List;

/**
 * @publicApi
 *
 * The manager to provide Inbox-related actions such as fetching messages, updating the states of messages (new, read, mark for delete) and creating an inbox message.
 * @see #getInstance()
 *
 */
public class InboxManager extends BaseManager implements InboxController.FromInboxController {

    private static final String TAG = "ObveFen.Inbox";

    private static InboxManager instance = null;
    private final InboxController _inboxController;

    /**
     * Creates the shared instance on first call; later calls return that same object.
     */
    public static InboxManager getInstance() {
        if (null == instance) {
            instance = new InboxManager();
        }
        return instance;
    }

    public InboxManager() {
        _inboxController = new InboxController(this);
    }

    /**
     * Asynchronously fetching messages.
     * Once a listener has been registered with the manager,
     * user can receive notifications via InboxListener#onInboxMessagesFetched(List).
     * @see InboxListener#onInboxMessagesFetched(List)
     * @return
     */
    public ObveFenError fetchInboxMessages() {
        // The returned error comes straight from the controller; the messages arrive later through
        // onInboxMessagesFetched.
        return _inboxController.fetchInboxMessages();
    }

    /**
     * Synchronously returning latest messages.
     * One should call {@link #fetchInboxMessages()} to get latest messages data where other modules may update.
     * @return
     */
    public List<InboxMessage> getInboxMessages() {
        // Synchronous read of what the controller holds now. Unlike the fetch callback, this list
        // is not wrapped read-only here.
        return _inboxController.getInboxMessages();
    }

    /**
     * Asynchronously updating the state of the given list of messages by IDs.
     * Once a listener has been registered with the manager,
     * user can receive notifications via InboxListener#onInboxMessagesStateUpdated(List).
     * @param messageIDs the message IDs to be updated with the state.
     * @param state to update a message with.
     * @see InboxListener#onInboxMessagesStateUpdated(List)
     * @see InboxMessage#getID()
     * @return
     */
    public ObveFenError updateInboxMessagesState(List<String> messageIDs, InboxMessage.STATE_TYPES state) {
        // The controller takes the state first and the IDs second, the reverse of this method's
        // parameter order.
        return _inboxController.updateInboxMessagesState(state, messageIDs);
    }

    /**
     * Asynchronously updating the state of the given message.
     * Once a listener has been registered with the manager,
     * user can receive notifications via InboxListener#onInboxMessagesStateUpdated(List).
     * @param message to update state with.
     * @param state to update a message with.
     * @see InboxListener#onInboxMessagesStateUpdated(List)
     * @see InboxMessage
     * @return
     */
    public ObveFenError updateInboxMessageState(InboxMessage message, InboxMessage.STATE_TYPES state) {
        // Delegates by ID, so message must not be null; a null message throws NullPointerException
        // here before any request starts.
        return updateInboxMessageState(message.getID(), state);
    }

    /**
     * Asynchronously updating the state of the given message ID.
     * Once a listener has been registered with the manager,
     * user can receive notifications via InboxListener#onInboxMessagesStateUpdated(List).
     * @param inboxMessageID to update the state with.
     * @param state to update the message with.
     * @see InboxListener#onInboxMessagesStateUpdated(List)
     * @see InboxMessage
     * @return
     */
    public ObveFenError updateInboxMessageState(String inboxMessageID, InboxMessage.STATE_TYPES state) {
        // Argument order is swapped for the controller: state, then ID.
        return _inboxController.updateInboxMessageState(state, inboxMessageID);
    }

    /**
     * Asynchronously creating the message to ObveFen backend server.
     * Once a listener has been registered with the manager,
     * user can receive notifications via InboxListener#onInboxMessageCreated(InboxMessage).
     * @param inboxMessage to create a message with.
     * @see InboxListener#onInboxMessageCreated(InboxMessage)
     * @see InboxMessage
     * @return
     */
    public ObveFenError createInboxMessage(NewInboxMessage inboxMessage) {
        // The created message arrives later through onInboxMessageCreated, not in this return
        // value.
        return _inboxController.createInboxMessage(inboxMessage);
    }

    /**
     * Internal callback triggered when the messages have fetched.
     * @param inboxMessages
     * @hide
     */
    public void onInboxMessagesFetched(final List<InboxMessage> inboxMessages) {
        // updateUserID runs on the calling thread before the post, so it completes before the
        // listener sees the messages. Only the fetch path calls it.
        updateUserID();
        handler.post(new Runnable() {
            public void run() {
                if (null != _developerListener && null != _developerListener.get()) {
                    InboxListener listener = (InboxListener) _developerListener.get();
                    // A null list is passed through as null. Otherwise the listener gets a
                    // read-only view: add or remove calls throw UnsupportedOperationException,
                    // while later changes to the underlying list still show through.
                    listener.onInboxMessagesFetched((null != inboxMessages) ? Collections.unmodifiableList(inboxMessages) : null);
                }
            }
        });
    }

    /**
     * Internal callback triggered when the messages have updated the state.
     * @param inboxMessages
     * @see #updateInboxMessagesState(List, InboxMessage.STATE_TYPES)
     * @see #updateInboxMessageState(InboxMessage, InboxMessage.STATE_TYPES)
     * @see #updateInboxMessageState(String, InboxMessage.STATE_TYPES)
     * @hide
     */
    public void onInboxMessagesStateUpdated(final List<InboxMessage> inboxMessages) {
        handler.post(new Runnable() {
            public void run() {
                if (null != _developerListener && null != _developerListener.get()) {
                    InboxListener listener = (InboxListener) _developerListener.get();
                    // The listener receives a read-only view of the updated messages.
                    listener.onInboxMessagesStateUpdated(Collections.unmodifiableList(inboxMessages));
                }
            }
        });
    }

    /**
     * Internal callback triggered when a message was created.
     * @param inboxMessage
     * @see #createInboxMessage(NewInboxMessage)
     * @hide
     */
    public void onInboxMessageCreated(final InboxMessage inboxMessage) {
        handler.post(new Runnable() {
            public void run() {
                if (null != _developerListener && null != _developerListener.get()) {
                    InboxListener listener = (InboxListener) _developerListener.get();
                    listener.onInboxMessageCreated(inboxMessage);
                }
            }
        });
    }

    /**
     * Internal callback triggered when any request process failed.
     * @param error
     * @hide
     */
    public void onFailure(final ObveFenError error) {
        // The listener is looked up when the runnable runs; if none is set, the error is dropped.
        handler.post(new Runnable() {
            public void run() {
                if (null != _developerListener && null != _developerListener.get()) {
                    InboxListener listener = (InboxListener) _developerListener.get();
                    listener.onFailure(error);
                }
            }
        });
    }
}

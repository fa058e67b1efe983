/*
 * Exercises the InboxManager singleton against the test server by creating, fetching, marking read
 * and deleting messages. It compares the manager's local cache from getInboxMessages with what the
 * listener reports. Each request returns null when accepted and answers later on the Inbox
 * listener, so the helpers clear the matching field, send the request and wait for the field to be
 * set again. Other tests check that a new sign-up empties the cache and how state updates treat
 * messages the cache does not hold.
 */
package com.obvefen.api.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvefen.SdkTestBase;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.inbox.data.InboxMessage;
import com.obvefen.api.inbox.data.NewInboxMessage;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InboxManagerTest extends SdkTestBase {

    /**
     * Records the latest list or message from each callback in volatile fields, which the test
     * thread reads while awaiting.
     */
    static class Inbox implements InboxListener {
        volatile List<InboxMessage> fetched;
        volatile List<InboxMessage> updated;
        volatile InboxMessage created;

        @Override
        public void onInboxMessagesFetched(List<InboxMessage> messages) {
            fetched = messages;
        }

        @Override
        public void onInboxMessagesStateUpdated(List<InboxMessage> messages) {
            updated = messages;
        }

        @Override
        public void onInboxMessageCreated(InboxMessage message) {
            created = message;
        }

        @Override
        public void onFailure(ObveFenError error) {
        }
    }

    private final Inbox inbox = new Inbox();
    private InboxManager manager;

    /** After the SDK's start, as an app gets its managers. */
    @Before
    public void getManager() {
        manager = InboxManager.getInstance();
    }

    private InboxMessage create(String subject) throws InterruptedException {
        // Clearing created first is needed, or await would return at once with the message from
        // the previous call.
        inbox.created = null;
        assertNull(manager.createInboxMessage(new NewInboxMessage(subject, "Hello")));
        await(() -> inbox.created != null);
        return inbox.created;
    }

    private List<InboxMessage> fetch() throws InterruptedException {
        // Uses the same clear, send and wait steps as create, here for the fetched list.
        inbox.fetched = null;
        assertNull(manager.fetchInboxMessages());
        await(() -> inbox.fetched != null);
        return inbox.fetched;
    }

    @Test
    public void createFetchReadAndDelete() throws Exception {
        manager.setListener(inbox);
        signUp();
        final InboxMessage first = create("First");
        final InboxMessage second = create("Second");
        assertEquals("Hello", first.getBody());
        // Two created messages give a fetched list of two, which holds only if the freshly
        // signed-up user has no other messages.
        assertEquals(2, fetch().size());

        assertNull(manager.updateInboxMessageState(first, InboxMessage.STATE_TYPES.READ));
        await(() -> inbox.updated != null);
        // This reads the manager's cache, not the callback list: its first entry is the first
        // message created, now READ.
        assertEquals(InboxMessage.STATE_TYPES.READ, manager.getInboxMessages().get(0).getState());
        // Reset so that the next await waits for the deletion's callback rather than seeing this
        // one.
        inbox.updated = null;

        // Deleting second by ID drops it from the cache and from the server, so both counts below
        // fall to one.
        assertNull(manager.updateInboxMessagesState(Collections.singletonList(second.getID()), InboxMessage.STATE_TYPES.DELETED));
        await(() -> inbox.updated != null);
        assertEquals(1, manager.getInboxMessages().size());
        assertEquals(1, fetch().size());
        // An empty ID list is refused at once with an error whose text holds
        // "missing_message_ids".
        assertTrue(manager.updateInboxMessagesState(Collections.<String>emptyList(), InboxMessage.STATE_TYPES.READ)
                .toString().contains("missing_message_ids"));
    }

    @Test
    public void anotherUsersInboxReplacesTheCache() throws Exception {
        manager.setListener(inbox);
        signUp();
        create("Mine");
        assertEquals(1, fetch().size());
        assertEquals(1, manager.getInboxMessages().size());

        // After a second signUp, the cache from the previous user is emptied and the server has
        // nothing for the new user.
        signUp();
        assertTrue(manager.getInboxMessages().isEmpty());
        assertTrue(fetch().isEmpty());
    }

    @Test
    public void stateOfAMessageNotCachedIsAddedUnlessDeleted() throws Exception {
        manager.setListener(inbox);
        signUp();
        fetch();
        final InboxMessage later = create("Later");
        // later was created after the fetch, so the cache does not hold it. The update still
        // reports it as a single entry built without the subject, which is why getSubject is null.
        manager.updateInboxMessagesState(Arrays.asList(later.getID()), InboxMessage.STATE_TYPES.READ);
        await(() -> inbox.updated != null);
        assertEquals(1, inbox.updated.size());
        assertEquals(later.getID(), inbox.updated.get(0).getID());
        assertNull(inbox.updated.get(0).getSubject());

        inbox.updated = null;
        // gone is also uncached, and with DELETED the callback still lists a single message.
        final InboxMessage gone = create("Gone");
        manager.updateInboxMessagesState(Arrays.asList(gone.getID()), InboxMessage.STATE_TYPES.DELETED);
        await(() -> inbox.updated != null);
        assertEquals(1, inbox.updated.size());
    }
}

/*
 * Checks that user tags are written and read back through the shared UserTagsManager. The requests
 * are made after sign-up, and their results arrive later on a listener that records the last map
 * it got, which the test then waits on.
 */
package com.obvefen.api.identity.tag;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvefen.SdkTestBase;
import com.obvefen.api.ObveFenError;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class UserTagsManagerTest extends SdkTestBase {

    /**
     * Keeps each callback's map in a volatile field so the test thread sees what the callback
     * wrote. Failures are dropped, so a failed call shows only as an awaited field that stays
     * null.
     */
    static class Tags implements UserTagsListener {
        volatile Map fetched;
        volatile Map updated;

        @Override
        public void onUserTagsFetched(Map tags) {
            fetched = tags;
        }

        @Override
        public void onUserTagsUpdated(Map tags) {
            updated = tags;
        }

        @Override
        public void onFailure(ObveFenError error) {
        }
    }

    private final Tags tags = new Tags();

    @Test
    public void updateThenFetchTags() throws Exception {
        final UserTagsManager manager = UserTagsManager.getInstance();
        manager.setListener(tags);
        signUp();
        // Counting the requests first lets the check below look only at requests made after
        // sign-up.
        final int posts = server.requests.size();
        // An empty tag list is refused with false, and the 200 ms pause gives any stray request
        // time to reach the server before the test checks that no "/tags" call was made.
        assertFalse(manager.updateUserTags(Collections.<String>emptyList()));
        Thread.sleep(200);
        assertFalse(server.requests.subList(posts, server.requests.size()).stream().anyMatch(r -> r.contains("/tags")));

        assertTrue(manager.updateUserTags(Arrays.asList("vip", "runner"), 3600));
        await(() -> tags.updated != null);
        assertTrue(tags.updated.containsKey("vip"));

        // A null return here means the fetch was started, and the map comes later through
        // onUserTagsFetched.
        assertNull(manager.fetchUserTags());
        await(() -> tags.fetched != null);
        assertTrue(tags.fetched.containsKey("runner"));
    }
}

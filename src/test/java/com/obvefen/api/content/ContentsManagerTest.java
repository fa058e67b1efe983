/*
 * Tests content fetching by placement page, by ID and by external ID. Results reach the Contents
 * listener, which keeps the latest page and placement, a log of every delivery and every single
 * item; each test waits on those fields before checking them. One test calls the manager's own
 * onContentsFetched twice to check that back-to-back deliveries keep their own placements and
 * order.
 */
package com.obvefen.api.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvefen.SdkTestBase;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.content.data.Content;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentsManagerTest extends SdkTestBase {

    static class Contents implements ContentsListener {
        volatile List<Content> contents;
        volatile String placement;
        /**
         * Thread-safe lists, because callbacks append from another thread while the test reads
         * them.
         */
        final List<Content> single = new CopyOnWriteArrayList<>();
        final List<String> deliveries = new CopyOnWriteArrayList<>();

        @Override
        public void onContentsFetched(List<Content> contents, String placement) {
            this.contents = contents;
            this.placement = placement;
            // Records "placement=size", for example "home=1", so the order and pairing of
            // deliveries compare as plain strings.
            deliveries.add(placement + "=" + contents.size());
        }

        @Override
        public void onSingleContentFetched(Content content) {
            single.add(content);
        }

        @Override
        public void onFailure(ObveFenError error) {
        }
    }

    private final Contents contents = new Contents();

    @Test
    public void fetchAPageOfAPlacement() throws Exception {
        final ContentsManager manager = ContentsManager.getInstance();
        manager.setListener(contents);
        assertNull(manager.fetchContents("home", 1, 2));
        await(() -> contents.contents != null);
        assertEquals("home", contents.placement);
        assertEquals(1, contents.contents.size());
        assertEquals("602", contents.contents.get(0).getID());
        assertEquals(Content.ContentState.PREVIEW, contents.contents.get(0).getState());
        assertTrue(received("GET /api/v1/apps/demo-app/contents?"));
    }

    @Test
    public void fetchesLandingTogetherKeepTheirOwnPlacements() throws Exception {
        final ContentsManager manager = ContentsManager.getInstance();
        manager.setListener(contents);
        assertNull(manager.fetchContents("home", 1, 1));
        await(() -> contents.contents != null);
        final List<Content> home = contents.contents;
        // Drops the entry left by the real fetch, so only the two direct deliveries below are
        // counted.
        contents.deliveries.clear();
        // Calling the manager's callback directly, once with the fetched home list and once with
        // an empty list for help, imitates two replies landing together.
        manager.onContentsFetched(home, "home");
        manager.onContentsFetched(Collections.<Content>emptyList(), "help");
        // Idling the main looper runs anything queued there, so deliveries handed to the main
        // thread are in the log before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("home=1", "help=0"), contents.deliveries);
    }

    @Test
    public void fetchOneByIdAndByExternalId() throws Exception {
        final ContentsManager manager = ContentsManager.getInstance();
        manager.setListener(contents);
        assertNull(manager.fetchSingleContent("603"));
        // The two fetches run one after the other, each awaited by list size, so index 0 holds the
        // ID result and index 1 the external-ID result.
        await(() -> contents.single.size() == 1);
        assertNull(manager.fetchSingleContentWithExternalID("welcome-banner"));
        await(() -> contents.single.size() == 2);
        assertEquals("FAQ", contents.single.get(0).getName());
        assertEquals("601", contents.single.get(1).getID());
        // A null ID fails at once: the returned error, not the listener, carries the reason.
        assertTrue(manager.fetchSingleContent(null).toString().contains(ObveFenError.contentNoContentID));
        assertTrue(manager.fetchSingleContentWithExternalID(null).toString().contains(ObveFenError.contentNoExternalID));
    }
}

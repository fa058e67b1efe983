/*
 * Posts activity, purchase, simple and campaign events for a signed-up user and checks the points,
 * behaviors and notifications the server returns. The Events listener serves both the events and
 * user managers, so a later user fetch can confirm the balance the posts produced. Each reply
 * lands in a volatile field, and tests reset that field to null between posts so the next await
 * sees only the newer reply. The last test cuts the network before posting to check the error
 * returned at once.
 */
package com.obvefen.api.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.obvefen.SdkTestBase;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.common.data.behavior.CountBehavior;
import com.obvefen.api.events.data.EventPostedResponse;
import com.obvefen.api.events.data.ProgressFetchedResponse;
import com.obvefen.api.events.data.builders.activity.ActivityEventBuilder;
import com.obvefen.api.events.data.builders.activity.ActivityItemBuilder;
import com.obvefen.api.events.data.builders.purchase.PurchaseEventBuilder;
import com.obvefen.api.events.data.builders.purchase.PurchaseEventItemBuilder;
import com.obvefen.api.identity.UserManager;
import com.obvefen.api.identity.UserListener;
import com.obvefen.api.identity.data.SMPUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

public class EventsManagerTest extends SdkTestBase {

    /**
     * Implements both listener interfaces so one object can collect event replies and user updates
     * in the same test.
     */
    static class Events implements EventsListener, UserListener {
        volatile EventPostedResponse posted;
        volatile ProgressFetchedResponse progress;
        volatile SMPUser user;

        @Override
        public void onProgressFetched(ProgressFetchedResponse response) {
            progress = response;
        }

        @Override
        public void onEventPosted(EventPostedResponse response) {
            posted = response;
        }

        @Override
        public void onUserUpdated(SMPUser user, Set<String> deltas) {
            this.user = user;
        }

        @Override
        public void onFailure(ObveFenError error) {
        }
    }

    private final Events events = new Events();

    @Test
    public void postedEventsAwardPoints() throws Exception {
        final EventsManager manager = EventsManager.getInstance();
        manager.setListener(events);
        // Also listens for user updates so the closing fetchUser check can read the user's points.
        UserManager.getInstance().setListener(events);
        signUp();

        assertNull(manager.postEvent(new ActivityEventBuilder("store_visit")
                .addItemBuilders(new ActivityItemBuilder(), new ActivityItemBuilder())));
        await(() -> events.posted != null);
        assertEquals(50, events.posted.getAvailablePoints());
        assertEquals(1, ((CountBehavior) events.posted.getBehaviors().get("store_visitor")).getAchieved());
        assertEquals("store_visitor", events.posted.getNotifications().get(0).getBehaviorName());
        // Reset so the await below waits for the purchase reply instead of returning on this one.
        events.posted = null;

        assertNull(manager.postEvent(new PurchaseEventBuilder("purchase")
                .addItemBuilder(new PurchaseEventItemBuilder().name("mango").quantity(2).priceAmount(3.5))
                .addItemBuilder(new PurchaseEventItemBuilder().name("lime"))));
        await(() -> events.posted != null);
        // The balance is cumulative: 50 from the visit plus 30 from the purchase gives 80.
        assertEquals(80, events.posted.getAvailablePoints());

        UserManager.getInstance().fetchUser();
        // The refetched user must show the same 80 points the last event reply reported.
        await(() -> events.user != null && events.user.getAvailablePoints() == 80);
    }

    @Test
    public void fetchProgress() throws Exception {
        final EventsManager manager = EventsManager.getInstance();
        manager.setListener(events);
        signUp();
        // One visit is posted first, so progress shows one of the two visits the store_visitor
        // behavior counts.
        manager.postEvent(new EventsManager.SimpleEventBuilder("store_visit"));
        await(() -> events.posted != null);

        assertNull(manager.fetchBehaviorProgress());
        await(() -> events.progress != null);
        // Progress behaviors are keyed by behavior name and read here as a count behavior: current
        // 1 of total 2, tied to the store_visit event.
        final CountBehavior visits = (CountBehavior) events.progress.getBehaviors().get("store_visitor");
        assertEquals(1, visits.getCurrentCount());
        assertEquals(2, visits.getTotalCount());
        assertEquals("store_visit", visits.getEventName());
    }

    @Test
    public void campaignEventsPostToTheCampaign() throws Exception {
        final EventsManager manager = EventsManager.getInstance();
        manager.setListener(events);
        signUp();
        // A campaignID sends the event to that campaign's events path, and the reply holds a
        // single behavior.
        manager.postEvent(new ActivityEventBuilder("store_visit").campaignID("501").addItemBuilder(new ActivityItemBuilder()));
        await(() -> events.posted != null);
        assertTrue(received("POST /api/v1/apps/demo-app/campaigns/501/events"));
        assertEquals(1, events.posted.getBehaviors().size());
        events.posted = null;

        // A permalink sends it to the external campaigns path keyed by the permalink instead of an
        // ID.
        manager.postEvent(new ActivityEventBuilder("store_visit").permalink("summer-visits").addItemBuilder(new ActivityItemBuilder()));
        await(() -> events.posted != null);
        assertTrue(received("POST /api/v1/apps/demo-app/external/campaigns/summer-visits/events"));
        assertEquals(50, events.posted.getAvailablePoints());
    }

    @Test
    public void offlinePostTellsWhy() {
        // Clearing the active network info makes the device look offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // No signUp and no await: the reason comes back synchronously as the returned error.
        final ObveFenError error = EventsManager.getInstance().postEvent(new EventsManager.SimpleEventBuilder("no_rule"));
        assertEquals("Network is not currently available", error.getMessage());
    }
}

/*
 * Exercises the campaign feed against the test server. Each test signs up, fetches feed messages
 * through the Feed listener, and then checks one of three things: the parsed first message, the
 * intent that a full-screen action starts, or the notification actions the server recorded.
 */
package com.obvefen.api.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.obvefen.SdkTestBase;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.campaign.data.FeedMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;

public class CampaignsManagerTest extends SdkTestBase {

    static class Feed implements CampaignsListener {
        /**
         * Written on the callback thread and polled by the test thread, so it is volatile; null
         * means nothing has been delivered yet.
         */
        volatile List<FeedMessage> messages;

        @Override
        public void onFeedMessagesFetched(List<FeedMessage> feedMessages) {
            messages = feedMessages;
        }

        @Override
        public void onFailure(ObveFenError error) {
        }
    }

    private final Feed feed = new Feed();

    /**
     * A null return from fetchFeedMessages is the no-error case; the messages arrive only through
     * the listener, so the helper waits on the field and returns the first delivery.
     */
    private List<FeedMessage> fetch() throws InterruptedException {
        final CampaignsManager manager = ObveFen.getInstance().getCampaignsManager();
        manager.setListener(feed);
        assertNull(manager.fetchFeedMessages());
        await(() -> feed.messages != null);
        return feed.messages;
    }

    @Test
    public void fetchFeedMessagesWithProgress() throws Exception {
        signUp();
        final List<FeedMessage> messages = fetch();
        assertEquals(2, messages.size());
        assertEquals("9001", messages.get(0).getMessageID());
        assertEquals("Visit us twice", messages.get(0).getHeader());
        assertEquals(FeedMessage.MessageActionType.FULL_SCREEN, messages.get(0).getActionType());
        // Message 9001 carries a progress block whose first behavior has a goal count of two, in
        // line with its "twice" header.
        assertEquals(2, messages.get(0).getProgress().getBehaviors().get(0).getGoalCount());
        assertTrue(received("GET /api/v1/apps/demo-app/campaigns.json?locale="));
    }

    @Test
    public void fullScreenActionOpensItsURL() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        signUp();
        fetch();
        // The second argument, 7, is expected back as the request code, so the action must start
        // its URL for a result from the running activity.
        assertNull(CampaignsManager.getInstance().executeMessageAction("9001", 7));
        final ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, opened.requestCode);
        assertEquals("http://localhost:8090/static/summer-visits.html", opened.intent.getDataString());
    }

    @Test
    public void notificationsReachTheServer() throws Exception {
        signUp();
        final FeedMessage message = fetch().get(0);
        message.notifyTapped();
        message.notifySeen();
        message.notifyPresented();
        // The wait needs at least three recorded actions and one of them to be the present action
        // before the click is looked up.
        await(() -> server.actions.size() >= 3 && server.actions.stream().anyMatch(a -> "present".equals(a.get("action"))));
        final Map<String, Object> tap = server.actions.stream().filter(a -> "click".equals(a.get("action"))).findFirst().get();
        // The click carries the message's ad unit as a payload; count compares to 1.0 because the
        // recorded number is held as a Double.
        assertEquals("31", ((Map) tap.get("payloads")).get("ad_unit_id"));
        assertEquals(1.0, tap.get("count"));
    }
}

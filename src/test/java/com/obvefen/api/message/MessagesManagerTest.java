/*
 * Covers push notifications under Robolectric, from enabling push and sending the registration
 * token to the test server through to Firebase token refresh. It then delivers server-style pushes
 * through the GCM and Firebase services and reads them back as Android notifications. Their
 * tracking URLs are checked against the server's hits, and their content intents are replayed to
 * see what a tap opens and which NotificationMessage the manager rebuilds. The static pushes
 * counter numbers each push, so titles and tracking paths differ between pushes and between tests.
 */
package com.obvefen.api.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obvefen.SdkTestBase;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.message.notification.data.NotificationMessage;
import com.obvefen.api.message.notification.service.GCMListenerService;
import com.obvefen.api.message.notification.service.ObveFenFirebaseInstanceIDService;
import com.obvefen.api.message.notification.service.ObveFenFirebaseMessagingService;
import com.obvefen.core.message.PushMessageHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicInteger;

public class MessagesManagerTest extends SdkTestBase {

    /**
     * The counter is static, so numbering keeps rising across test instances, and pushes.get()
     * right after push() gives the latest push's number.
     */
    private static final AtomicInteger pushes = new AtomicInteger();

    /**
     * Records the last message handed to the app, along with a flag showing the callback ran; both
     * fields are volatile for the test thread.
     */
    static class Messages implements MessagesListener {
        volatile NotificationMessage message;
        volatile boolean called;

        @Override
        public void onNotificationMessage(NotificationMessage message) {
            this.message = message;
            called = true;
        }

        @Override
        public void onFailure(ObveFenError error) {
        }
    }

    private final Messages messages = new Messages();
    private MessagesManager manager;

    /** After the SDK's start, as an app gets its managers. */
    @Before
    public void getManager() {
        manager = ObveFen.getInstance().getMessageManager();
    }

    private long tokenPosts() {
        // Holding the lock on server.requests while streaming keeps additions made under that lock
        // from interleaving with the count.
        synchronized (server.requests) {
            return server.requests.stream().filter(r -> r.startsWith("POST /api/v1/apps/demo-app/push_token")).count();
        }
    }

    /** A push as the server sends it, with tracking URLs of its own. */
    private static Bundle push(String actionType, String url) {
        // Each push takes the next number: the third push built gets "Title 3" and the tracking
        // path "/track/received/3".
        final int n = pushes.incrementAndGet();
        final Bundle push = new Bundle();
        push.putString("title", "Title " + n);
        push.putString("subtitle", "Subtitle " + n);
        push.putString("body", "Body " + n);
        push.putString("action_type", actionType);
        push.putString("url", url);
        // The tracking URL lists are JSON array strings inside the bundle, one URL each here.
        push.putString("push_received_tracking_urls", "[\"http://localhost:8090/track/received/" + n + "\"]");
        push.putString("push_open_tracking_urls", "[\"http://localhost:8090/track/open/" + n + "\"]");
        return push;
    }

    private static Notification delivered(Class<? extends Service> service, Bundle push) {
        // Starting the service with the push as intent extras runs its message handling as a
        // delivery would. The result is then read from the notification posted under
        // GCMListenerService.NOTIFICATION_ID.
        Robolectric.buildService(service, new Intent().putExtras(push)).create().startCommand(0, 1);
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(GCMListenerService.NOTIFICATION_ID);
    }

    @Test
    public void enablingPushRegistersTheInstanceIdToken() throws Exception {
        // The sender ID is set only for this block and reset to "" in finally, so later tests do
        // not register with it.
        manager.setGCMSenderID("424242");
        try {
            manager.setPushNotificationEnabled(true);
            assertTrue(manager.isPushNotificationEnabled());
            // Waits until the token comes from registering with this sender ID, shown by the
            // "iid-424242-" prefix, and the server holds that same token.
            await(() -> PushMessageHelper.getRegistrationToken().startsWith("iid-424242-")
                    && server.pushTokens.containsKey(PushMessageHelper.getRegistrationToken()));
        } finally {
            manager.setGCMSenderID("");
        }
        final long posts = tokenPosts();
        // Disabling push sends no further token request, so the count is unchanged after 200 ms
        // and the local token is kept.
        manager.setPushNotificationEnabled(false);
        Thread.sleep(200);
        assertFalse(manager.isPushNotificationEnabled());
        assertEquals(posts, tokenPosts());
        assertFalse(PushMessageHelper.getRegistrationToken().isEmpty());
    }

    @Test
    public void firebaseTokenRefreshReachesTheServer() throws Exception {
        // With push disabled, the refresh service still stores the Firebase token locally, and
        // once push is enabled the server receives it.
        manager.setPushNotificationEnabled(false);
        Robolectric.buildService(ObveFenFirebaseInstanceIDService.class).create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), PushMessageHelper.getRegistrationToken());
        manager.setPushNotificationEnabled(true);
        await(() -> server.pushTokens.containsKey(FirebaseInstanceId.getInstance().getToken()));

        // A token set directly by the app also reaches the server.
        manager.setPushNotificationRegistrationID("given-token");
        await(() -> server.pushTokens.containsKey("given-token"));
    }

    @Test
    public void gcmMessageIsTrackedAndNotified() throws Exception {
        // A landing_page push with no URL; the notification takes its title and body from the
        // push, and the push's received-tracking URL is hit.
        final Bundle push = push("landing_page", null);
        final Notification notification = delivered(GCMListenerService.class, push);
        assertEquals("Title " + pushes.get(), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body " + pushes.get(), notification.extras.getString(Notification.EXTRA_TEXT));
        await(() -> server.trackingHits.containsKey("/track/received/" + pushes.get()));
    }

    @Test
    public void tappingAFirebaseMessageOpensItsURL() throws Exception {
        final Notification notification = delivered(ObveFenFirebaseMessagingService.class,
                push("external_link", "http://localhost:8090/static/offer.html"));
        // Capturing n keeps the awaits below tied to this push's number.
        final int n = pushes.get();
        await(() -> server.trackingHits.containsKey("/track/received/" + n));

        // Sending the content intent plays the user's tap. It hits the open-tracking URL and, for
        // external_link, starts an ACTION_VIEW activity on the push's url.
        notification.contentIntent.send();
        await(() -> server.trackingHits.containsKey("/track/open/" + n));
        final Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://localhost:8090/static/offer.html", opened.getDataString());
    }

    @Test
    public void tappedMessageKeepsSubtitleAndActionType() throws Exception {
        final Notification notification = delivered(GCMListenerService.class, push("landing_page", null));
        // The saved intent's extras are what the app gets on a tap, and getPendingNotification
        // rebuilds the message from them.
        final Bundle tapped = shadowOf(notification.contentIntent).getSavedIntent().getExtras();
        final NotificationMessage message = manager.getPendingNotification(tapped);
        assertEquals("Subtitle " + pushes.get(), message.getSubTitle());
        // The action_type "landing_page" comes back as ActionType.OPEN_APP.
        assertEquals(NotificationMessage.ActionType.OPEN_APP, message.getActionType());
    }

    @Test
    public void appDrivenMessagesRunTheirAction() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.setListener(messages);

        // Bundle-extras mode is on only while the open_ad push is delivered, then switched off
        // before the tap is replayed.
        manager.setUseBundleExtrasEnabled(true);
        assertTrue(manager.isUseBundleExtrasEnabled());
        final Notification fullScreen = delivered(GCMListenerService.class, push("open_ad", "http://localhost:8090/static/ad.html"));
        manager.setUseBundleExtrasEnabled(false);
        final Bundle launch = shadowOf(fullScreen.contentIntent).getSavedIntent().getExtras();
        // The request code 5 passed here comes back on the activity started for result, which is
        // opened on the ad's URL.
        assertNull(manager.executePendingNotificationFromPush(launch, 5));
        final ShadowActivity.IntentForResult presented = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, presented.requestCode);
        assertEquals("http://localhost:8090/static/ad.html", presented.intent.getDataString());

        // An external_link message is run by starting an activity on its URL.
        final NotificationMessage link = manager.getPendingNotification(
                shadowOf(delivered(GCMListenerService.class, push("external_link", "http://localhost:8090/static/x.html"))
                        .contentIntent).getSavedIntent().getExtras());
        assertNull(manager.executePendingNotificationFromPush(link));
        assertEquals("http://localhost:8090/static/x.html", shadowOf(activity).getNextStartedActivity().getDataString());

        // A deep_link message is handed to the listener's onNotificationMessage instead, with its
        // URL as the action URL.
        final NotificationMessage deepLink = manager.getPendingNotification(
                shadowOf(delivered(GCMListenerService.class, push("deep_link", "app://offers"))
                        .contentIntent).getSavedIntent().getExtras());
        assertNull(manager.executePendingNotificationFromPush(deepLink));
        await(() -> messages.message != null);
        assertEquals("app://offers", messages.message.getActionURL());

        // A null argument is refused with an error carrying ObveFenError.nullMessage.
        assertTrue(manager.executePendingNotificationFromPush(null).toString().contains(com.obvefen.api.ObveFenError.nullMessage));
    }
}

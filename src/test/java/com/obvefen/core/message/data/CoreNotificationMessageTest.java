/*
 * Builds notification messages from push bundles and checks two things: how the action_type value
 * maps to an ActionType, and that the tracking URL lists in the payload get hit.
 */
package com.obvefen.core.message.data;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import com.obvefen.SdkTestBase;
import com.obvefen.api.message.notification.data.NotificationMessage.ActionType;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CoreNotificationMessageTest extends SdkTestBase {

    /**
     * The bundle carries only action_type, so no other field affects the result.
     */
    private static ActionType typeOf(String actionType) {
        final Bundle push = new Bundle();
        push.putString("action_type", actionType);
        return new CoreNotificationMessage(push).getActionType();
    }

    @Test
    public void actionTypesFromThePayload() {
        assertEquals(ActionType.DEEP_LINK, typeOf("deep_link"));
        // Matching ignores case, so External_Link maps like external_link.
        assertEquals(ActionType.EXTERNAL_LINK, typeOf("External_Link"));
        // landing_page maps to OPEN_APP, and both full_screen and open_ad map to FULL_SCREEN.
        // Unlisted values and a missing value give UNKNOWN.
        assertEquals(ActionType.OPEN_APP, typeOf("landing_page"));
        assertEquals(ActionType.FULL_SCREEN, typeOf("full_screen"));
        assertEquals(ActionType.FULL_SCREEN, typeOf("open_ad"));
        assertEquals(ActionType.UNKNOWN, typeOf("survey"));
        assertEquals(ActionType.UNKNOWN, typeOf(null));
    }

    @Test
    public void trackingListsAreReadFromTheirStrings() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        final Bundle push = new Bundle();
        push.putString("push_received_tracking_urls", "[\"http://localhost:8090/track/list/a\", \"http://localhost:8090/track/list/b\"]");
        // This list has backslash-escaped quotes inside its string, and its URL must still be hit,
        // so both forms have to parse.
        push.putString("push_in_app_tracking_urls", "[\\\"http://localhost:8090/track/list/in-app\\\"]");
        // Constructing the message alone is enough for all three tracking URLs to be requested.
        new CoreNotificationMessage(push);
        await(() -> server.trackingHits.containsKey("/track/list/a") && server.trackingHits.containsKey("/track/list/b")
                && server.trackingHits.containsKey("/track/list/in-app"));
    }
}

/*
 * Checks that, once the SDK is running, a freshly set-up activity appears among the started
 * activities, a ConnectionReceiver is registered on the application, and a user fetch reaches the
 * server's me endpoint with the user profile flag in its query.
 */
package com.obvefen.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.obvefen.SdkTestBase;
import com.obvefen.api.identity.UserManager;
import com.obvefen.core.ActivitiesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ObveFenStartTest extends SdkTestBase {

    @Test
    public void startRegistersWatchersAndFillsRequestsFromSettings() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The loop compares by identity and folds with |=, so any one match among the started
        // activities makes the check pass.
        boolean started = false;
        for (Activity each : ActivitiesManager.getStartedActivities()) {
            started |= each == activity;
        }
        assertTrue(started);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof ConnectionReceiver));

        UserManager.getInstance().fetchUser();
        await(() -> received("GET /api/v1/apps/demo-app/me?user[user_profile]=true"));
    }
}

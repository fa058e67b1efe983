/*
 * Tests the user profile: fetching and updating it, the listener being cleared on logout, a fetch
 * after logout failing, and the web profile page opening with the current access token. The Users
 * listener keeps the last user, an update flag, the failure and one set of changed fields per
 * callback; each is written from the callback and awaited by the test.
 */
package com.obvefen.api.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obvefen.SdkTestBase;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.data.SMPUser;
import com.obvefen.api.identity.data.SMPUserUpdate;
import com.obvefen.core.identity.util.OauthWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserManagerTest extends SdkTestBase {

    static class Users implements UserListener {
        /**
         * One set of changed field names per update callback, kept in arrival order.
         */
        final List<Set<String>> deltas = new CopyOnWriteArrayList<>();
        volatile SMPUser user;
        volatile boolean updated;
        volatile ObveFenError failure;

        @Override
        public void onUserUpdated(SMPUser user, Set<String> changed) {
            this.user = user;
            updated = true;
            deltas.add(changed);
        }

        @Override
        public void onFailure(ObveFenError error) {
            failure = error;
        }
    }

    private final Users users = new Users();

    @Test
    public void fetchAndUpdateTheUser() throws Exception {
        final UserManager manager = UserManager.getInstance();
        manager.setListener(users);
        final String email = signUp();
        assertNull(manager.fetchUser());
        // Sign-up alone can already deliver a user, so the wait also matches the email to be sure
        // this is the signed-up user.
        await(() -> users.user != null && email.equals(users.user.getEmail()));
        // Drops the change sets from sign-up and the fetch, so only the update's changes are
        // checked.
        users.deltas.clear();

        assertNull(manager.updateUser(new SMPUserUpdate.Builder().firstName("Ada").city("Paris").build()));
        // getCurrentUser is read directly, so the update must reach the manager's held user as
        // well as the callback.
        await(() -> "Ada".equals(manager.getCurrentUser().getFirstName()));
        // At least one callback lists first_name as changed and does not list the untouched email.
        assertTrue(users.deltas.stream().anyMatch(changed -> changed.contains("first_name") && !changed.contains("email")));
    }

    @Test
    public void logOutClearsTheUser() throws Exception {
        UserManager.getInstance().setListener(users);
        signUp();
        await(() -> users.user != null);
        IdentityManager.getInstance().logOutUser();
        // Logout clears the user by calling onUserUpdated with null.
        await(() -> users.user == null);
    }

    @Test
    public void serverErrorReachesOnFailure() throws Exception {
        final UserManager manager = UserManager.getInstance();
        manager.setListener(users);
        signUp();
        IdentityManager.getInstance().logOutUser();
        await(() -> identity.states.contains(IdentityManager.AuthState.LoggedOut));
        manager.fetchUser();
        await(() -> users.failure != null);
        // The error comes through onFailure, not as the return value of fetchUser.
        assertTrue(users.failure.toString().contains("not_logged_in"));
    }

    @Test
    public void webProfileOpensTheAccountPage() throws Exception {
        signUp();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The profile page opens as an ACTION_VIEW intent whose URL ends with the current access
        // token as a query value.
        assertNull(WebProfileManager.getInstance().updateUserProfile(activity));
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:8090/login/demo-app/accounts/update?access_token="
                + OauthWrapper.OauthToken.getToken().access_token, intent.getDataString());
    }
}

package com.obvefen.api.identity;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.data.SMPUser;
import com.obvefen.core.base.BaseManager;

import java.util.Set;

/**
 * The interface with which a developer can subscribe to User updates from the
 * {@link UserManager}.
 */
public interface UserListener extends BaseManager.CallbackFromManager {
    /**
     * A callback that is provided whenever a user is updated.
     *
     * @param user   the new user object populated with the updated user data.
     * @param deltas the user properties that have been updated.
     */
    public void onUserUpdated(SMPUser user, Set<String> deltas);

    /**
     * This call back is invoked when a failure is reached while attempting to retrieve
     * or update user data.
     *
     * @param obveFenError the generated error.
     */
    public void onFailure(ObveFenError obveFenError);
}

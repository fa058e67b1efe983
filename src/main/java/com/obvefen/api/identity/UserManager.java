package com.obvefen.api.identity;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.data.SMPUser;
import com.obvefen.api.identity.data.SMPUserUpdate;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.identity.UserController;

import java.util.Set;

/**
 * <p>The {@link com.obvefen.api.identity.UserManager} is in charge of managing the user
 * within the context of the ObveFen SDK.</p>
 *
 * <p>This class allows for the current user to be fetched and updated.</p>
 */
public class UserManager extends BaseManager implements UserController.FromUserProfileController {

    private static final String TAG = "ObveFen.Identity";

    /**
     * Created lazily by the first getInstance call and then reused; the private constructor makes
     * getInstance the only way to get one.
     */
    private static UserManager instance;

    private final UserController _userProfileController;

    public static UserManager getInstance() {
        if(instance == null) {
            instance = new UserManager();
        }

        return instance;
    }

    private UserManager() {
        super();
        // The controller gets this manager as its FromUserProfileController, so fetch and update
        // results come back through onUserUpdated and onFailure.
        this._userProfileController = new UserController(this);
    }

    /***************************************************************************
    // Public Methods
    ***************************************************************************/

    /**
     * Fetches the current user from the ObveFen service. On success, the listener will
     * get back an {@link com.obvefen.api.identity.UserListener#onUserUpdated(SMPUser, java.util.Set)}
     * callback.
     *
     * @return the {@link ObveFenError} in the case of a failure, otherwise null.
     */
    public ObveFenError fetchUser() {
        return _userProfileController.fetchUser();
    }

    /**
     * Updates user for the ObveFen service.
     *
     * @param user the {@link com.obvefen.api.identity.data.SMPUserUpdate } with the values
     *             to update.
     * @return the {@link ObveFenError} in the case of a failure, otherwise null.
     */
    public ObveFenError updateUser(SMPUserUpdate user) {
        return this._userProfileController.updateUser(user);
    }

    /**
     * Returns the current user, or null if no user is associated.
     * @return current user, or null.
     */
    public SMPUser getCurrentUser(){
        // Returns whatever the controller currently holds. It may be null when no user is
        // associated.
        return this._userProfileController.getCurrentUser();
    }

    /**
     * Retrieves the {@link com.obvefen.api.identity.WebProfileManager} instance to handle the update
     * of the user's web profile.

     * @return {@link com.obvefen.api.identity.WebProfileManager}
     */
    public WebProfileManager getWebProfileManager() {
        // Hands out the shared WebProfileManager singleton; UserManager holds no reference or
        // state of its own for it.
        return WebProfileManager.getInstance();
    }

    /***************************************************************************
     // created from the identity controller stage update
     ***************************************************************************/

    @Override
    public void onUserUpdated(final SMPUser user, final Set<String> deltas) {

        // Posted through the inherited handler. The listener is looked up when the runnable runs,
        // so a listener gone by then misses this update.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(_developerListener != null && _developerListener.get() != null) {
                    // The cast requires the registered listener to implement UserListener, or it
                    // throws ClassCastException.
                    UserListener userListener = (UserListener)_developerListener.get();
                    userListener.onUserUpdated(user, deltas);
                }
            }
        });
    }

    @Override
    public void onFailure(final ObveFenError error) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if(_developerListener != null && _developerListener.get() != null) {
                    UserListener userListener = (UserListener)_developerListener.get();
                    userListener.onFailure(error);
                }
            }
        });
    }
}

package com.obvefen.api.identity;

import android.app.Activity;

import com.obvefen.api.ObveFenError;
import com.obvefen.core.identity.WebProfileController;

/**
 * <p>The {@link WebProfileManager} is in charge of managing the user's profile web view
 * within the context of the ObveFen SDK.</p>
 */
public class WebProfileManager {

    /**
     * Created lazily by the first getInstance call. Unlike the other managers it does not extend
     * BaseManager, so it has no listener or handler and reports only through return values.
     */
    private static WebProfileManager instance;

    private final WebProfileController _webProfileController;

    public static WebProfileManager getInstance() {
        if (instance == null) {
            instance = new WebProfileManager();
        }

        return instance;
    }

    private WebProfileManager() {
        super();
        // The controller is built without a back-reference, so the only result of
        // updateUserProfile is the returned error.
        this._webProfileController = new WebProfileController();
    }

    /***************************************************************************
     // Public Methods
     ***************************************************************************/

    /**
     * Presents the current user's profile page from the given activity.
     *
     * @param activity the activity to present the profile update from.
     * @return a {@link ObveFenError} in the case of a failure, otherwise null.
     */
    public ObveFenError updateUserProfile(Activity activity) {
        return _webProfileController.updateUserProfile(activity);
    }
}

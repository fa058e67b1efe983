package com.obvefen.api.identity.tag;

import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.identity.UserTagsController;

import java.util.List;
import java.util.Map;

/**
 * @publicApi
 *
 * The manager to fetch and update user's tags.
 * @see #getInstance()
 *
 */
public class UserTagsManager extends BaseManager implements UserTagsController.FromUserTagsController {

    private static final String TAG = "ObveFen.Identity";

    private static UserTagsManager instance = null;
    private final UserTagsController _userTagsController;

    /**
     * Creates the single shared instance on first call; later calls return that same object.
     */
    public static UserTagsManager getInstance() {
        if (null == instance) {
            instance = new UserTagsManager();
        }
        return instance;
    }

    private UserTagsManager() {
        _userTagsController = new UserTagsController(this);
    }

    /**
     * Asynchronously fetching user's tags.
     * @return
     */
    public ObveFenError fetchUserTags() {
        return _userTagsController.fetchUserTags();
    }

    /**
     * Updating user tags.
     * One should call fetchUserTags to get latest tags data where other modules can update.
     * @param tags The list of tags to update.
     * @return
     */
    public boolean updateUserTags(List<String> tags) {
        // Passes a ttl of 0 when the caller gives none.
        return updateUserTags(tags, 0);
    }

    /**
     * Updating user tags.
     * One should call fetchUserTags to get latest tags data where other modules can update.
     * @param tags The list of tags to update.
     * @param ttl The expiration data of the tags.
     * @return
     */
    public boolean updateUserTags(List<String> tags, long ttl) {
        boolean res = false;
        // Null or empty lists are refused here and never reach the controller; the caller gets
        // false and an error log entry instead of a ObveFenError.
        if (tags != null && !tags.isEmpty()) {
            _userTagsController.updateUserTags(tags, ttl);
            // True only means the request was handed to the controller; the outcome arrives later
            // through the listener.
            res = true;
        } else {
            Log.e(TAG, "Failed! Please make sure to have valid tags!");
        }
        return res;
    }

    /**
     * Internal callback triggered when tags have fetched.
     * @param tags The fetched tags data.
     * @hide
     */
    public void onUserTagsFetched(final Map tags) {
        // The listener is looked up when the runnable runs; if none is set by then, the tags are
        // dropped.
        handler.post(new Runnable() {
            public void run() {
                if (null != _developerListener && null != _developerListener.get()) {
                    UserTagsListener listener = (UserTagsListener) _developerListener.get();
                    listener.onUserTagsFetched(tags);
                }
            }
        });
    }

    /**
     * Internal callback triggered when tags have updated.
     * @param tags
     * @hide
     */
    public void onUserTagsUpdated(final Map tags) {
        handler.post(new Runnable() {
            public void run() {
                if (null != _developerListener && null != _developerListener.get()) {
                    UserTagsListener listener = (UserTagsListener) _developerListener.get();
                    listener.onUserTagsUpdated(tags);
                }
            }
        });
    }

    /**
     * Internal callback triggered when any request process failed.
     * @param error
     * @hide
     */
    public void onFailure(final ObveFenError error) {
        handler.post(new Runnable() {
            public void run() {
                if (null != _developerListener && null != _developerListener.get()) {
                    UserTagsListener listener = (UserTagsListener) _developerListener.get();
                    listener.onFailure(error);
                }
            }
        });
    }
}

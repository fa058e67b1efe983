/*
 * Callbacks that UserTagsManager posts through its handler to the registered listener, carrying
 * the fetched or updated tag map, or the error of a failed request.
 */
package com.obvefen.api.identity.tag;

import com.obvefen.api.ObveFenError;
import com.obvefen.core.base.BaseManager;

import java.util.Map;

/**
 * @publicApi
 *
 * Receive notifications from UserTagsManager.
 * @see UserTagsManager
 *
 */
public interface UserTagsListener extends BaseManager.CallbackFromManager {

    void onUserTagsFetched(Map tags);

    void onUserTagsUpdated(Map tags);

    void onFailure(ObveFenError error);
}

package com.obvefen.api.identity;

import com.obvefen.api.ObveFenError;
import com.obvefen.core.base.BaseManager;

/**
 * The interface with which a developer can subscribe to Identity updates from the
 * {@link IdentityManager}.
 */
public interface IdentityListener extends BaseManager.CallbackFromManager {
    /**
     * A call back used when the ObveFen SDK's active user changes its
     * {@link com.obvefen.api.identity.IdentityManager.AuthState}.
     * <p>
     * @param authState the new AuthState the ObveFen SDK is transitioning to.
     */
    public void onAuthStateUpdated(IdentityManager.AuthState authState);

    /**
     * This call back is invoked when an identity operation fails.
     * @param obveFenError the generated error.
     */
    public void onFailure(ObveFenError obveFenError);
}

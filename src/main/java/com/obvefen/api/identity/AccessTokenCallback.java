package com.obvefen.api.identity;

import com.obvefen.api.ObveFenError;

/**
 * Passed to IdentityManager.getAccessTokenWithCallback, which hands it straight to the identity
 * controller.
 */
public interface AccessTokenCallback {
        /**
         * Invokes this callback with the necessary authentication token.
         * @param accessToken The token to retrieve
         * @param error If an access token is unable to be retrieved, will populate this value with the error object.
         */
        public void onResult(String accessToken, ObveFenError error);
}

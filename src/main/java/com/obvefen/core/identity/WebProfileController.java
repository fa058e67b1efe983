/*
 * Opens account pages on the OAuth host in a Custom Tab for the signed-in user. presentUserWebPage
 * first checks that a cached OAuth token with an access token exists, then asks IdentityManager
 * for a current access token asynchronously. The page URL is built inside that callback. An error
 * from the token request is forwarded to the UserController instance, if one exists.
 */
package com.obvefen.core.identity;

import android.app.Activity;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.AccessTokenCallback;
import com.obvefen.api.identity.IdentityManager;
import com.obvefen.core.SMPConfig;
import com.obvefen.core.identity.util.OauthWrapper;

public class WebProfileController {

    public ObveFenError updateUserProfile(Activity activity) {
        return presentUserWebPage(activity, "/accounts/update");
    }

    public ObveFenError presentUserWebPage(final Activity activity, final String page) {

        // Without a cached access token, the page is refused at once with an error.
        if (OauthWrapper.OauthToken.getToken() != null &&
                OauthWrapper.OauthToken.getToken().access_token != null) {
            IdentityManager.getInstance().getAccessTokenWithCallback(new AccessTokenCallback() {
                @Override
                public void onResult(String accessToken, ObveFenError error) {
                    if (error != null) {
                        // When no UserController has been constructed yet, the error is dropped.
                        if (UserController.getInstance() != null) {
                            UserController.getInstance().onRequestFailed(error);
                        }
                    } else {
                        // For the page "/accounts/update", the URL is the OAuth host URL, a slash,
                        // the app key, the page, then "?access_token=" followed by the token.
                        final String url = SMPConfig.getInstance().getOAuthHostURL() + "/" +
                                SMPConfig.getInstance().getAppKey() + page + "?access_token=" +
                                accessToken;
                        final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        final CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.launchUrl(activity, Uri.parse(url));
                    }
                }
            });
            // null means the token request was started, not that the page was opened.
            return null;
        }
        else {
            return new ObveFenError("Unable to present user profile page, user is not authenticated! Please make sure to authenticate a user first!");
        }

    }
}

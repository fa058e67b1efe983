/*
 * Builds the authorize URL from IdentityManager's settings and loads it in a WebView that fills
 * the activity. Every navigation is checked, and the first one whose URL starts with the redirect
 * URI triggers exactly one IdentityManager call and finishes the activity.
 */
package com.obvefen.webauth.api;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.IdentityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the login host's authorize page full screen; when the page sends the browser on to the
 * app's redirect URI, hands the code (AuthCode) or the token (AccessToken) to IdentityManager and
 * finishes.
 */
public class WebAuthorizationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final IdentityManager manager = IdentityManager.getInstance();
        // The response type sets both response_type and where the result is read: from the
        // fragment for a token, from the query for a code.
        final boolean token = manager.getWebAuthResponseType() == IdentityManager.WebAuthResponseType.AccessToken;
        final String redirect = String.valueOf(manager.getOAuthRedirectURI());
        final Uri authorize = Uri.parse(manager.getOAuthAuthEndPoint()).buildUpon()
                .appendQueryParameter("client_id", manager.getOAuthClientID())
                .appendQueryParameter("redirect_uri", redirect)
                .appendQueryParameter("response_type", token ? "token" : "code")
                .appendQueryParameter("scope", manager.getOAuthScope())
                .build();

        final WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other URL loads normally inside the WebView.
                if (!url.startsWith(redirect)) {
                    return false;
                }
                final Uri uri = Uri.parse(url);
                if (token) {
                    manager.provideSessionMOAuthTokenData(fragmentValues(uri));
                } else if (uri.getQueryParameter("code") != null) {
                    manager.onAuthCodeRequested(uri.getQueryParameter("code"));
                } else {
                    // Covers a redirect with no code, for example one that carries only an error
                    // parameter.
                    manager.onAuthCodeFailure(new ObveFenError("No code in the redirect: " + url));
                }
                finish();
                // Returning true keeps the WebView from loading the redirect itself.
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(authorize.toString());
    }

    /** The "#key=value&..." values of the redirect, as the token's fields. */
    private static Map<String, Object> fragmentValues(Uri uri) {
        final Map<String, Object> values = new HashMap<>();
        if (uri.getEncodedFragment() != null) {
            for (String pair : uri.getEncodedFragment().split("&")) {
                final int eq = pair.indexOf('=');
                // Pairs with no '=' or an empty key are skipped: "a=1&b" gives {a="1"}. A repeated
                // key keeps its last value, and every value is a decoded string.
                if (eq > 0) {
                    values.put(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
                }
            }
        }
        return values;
    }
}

/*
 * Drives sign-up, password, third-party, coalition and token-data sign-in, token refresh, logout,
 * auth codes and web authorization against the test server. Each flow is followed through the auth
 * states, failures and codes recorded by the inherited identity object. The web-authorization
 * tests play the browser themselves: OkHttp sends the web view's requests with its cookies and
 * stops at redirects, a regular expression posts the sign-in form, and the redirect goes to the
 * web view's client, which finishes the activity. One test points the token endpoint setting at a
 * local HTTP server that answers without a token, then restores it.
 */
package com.obvefen.api.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.obvefen.SdkTestBase;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.data.SMPUserCreate;
import com.obvefen.core.SMPConfig;
import com.obvefen.core.Session;
import com.obvefen.core.identity.IdentityController;
import com.obvefen.core.identity.util.OauthWrapper;
import com.obvefen.net.CookieUtils;
import com.obvefen.net.http.HttpResponse;
import com.sun.net.httpserver.HttpServer;
import com.obvefen.webauth.api.WebAuthorizationActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class IdentityManagerTest extends SdkTestBase {

    private IdentityManager manager;

    /** After the SDK's start, as an app gets its managers. */
    @Before
    public void getManager() {
        // Taken fresh from the singleton before each test.
        manager = IdentityManager.getInstance();
    }

    /**
     * Checks both the recorded Authenticated state and that the SDK's current user is registered.
     */
    private void awaitAuthenticated() throws InterruptedException {
        await(() -> identity.states.contains(IdentityManager.AuthState.Authenticated));
        assertTrue(ObveFen.getInstance().getUser().isRegistered());
    }

    @Test
    public void createUserOpensItsSession() throws Exception {
        signUp();
        assertTrue(ObveFen.getInstance().getUser().isRegistered());
        assertTrue(received("POST /api/v1/apps/demo-app/session"));
    }

    @Test
    public void createUserChecksEmailAndPassword() {
        final SMPUserCreate user = new SMPUserCreate();
        user.setEmail("not-an-email");
        user.setPassword("secret");
        assertTrue(manager.createUser(user).toString().contains("validation_bad_email"));
        user.setEmail("someone@example.com");
        user.setPassword("");
        assertTrue(manager.createUser(user).toString().contains("validation_no_password"));
        assertTrue(manager.createUser(null).toString().contains("validation_no_create"));
    }

    @Test
    public void logInWithPassword() throws Exception {
        final String email = signUp();
        manager.logOutUser();
        await(() -> identity.states.contains(IdentityManager.AuthState.LoggedOut));
        // Clearing the recorded states makes the next Authenticated check see only this login, not
        // the one from signUp.
        identity.states.clear();

        assertNull(manager.authenticateUser(email, "secret"));
        awaitAuthenticated();
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        final String email = signUp();
        // The call itself returns no error; the rejection arrives later through the failure
        // callback.
        assertNull(manager.authenticateUser(email, "wrong"));
        await(() -> identity.failure != null);
        assertTrue(identity.failure.toString().contains("oauth_authenticate_error"));
    }

    @Test
    public void aLoginReplyThatSetsNoCookieStillSignsIn() throws Exception {
        signUp();
        // The token signUp stored, reused so the crafted reply below carries a real token.
        final String accessToken = OauthWrapper.OauthToken.getToken().access_token;
        // Reaches the manager's private controller by reflection to feed it a login reply
        // directly.
        final Field controller = IdentityManager.class.getDeclaredField("_identityController");
        controller.setAccessible(true);
        ((IdentityController) controller.get(manager)).onComplete(IdentityController.User_KINDS.AUTHENTICATE_USER, null,
                new HttpResponse(200, "{\"access_token\":\"" + accessToken + "\",\"expires_in\":7200}", null, null, new Headers.Builder().build()));
        awaitAuthenticated();
    }

    @Test
    public void logInWithThirdPartyToken() throws Exception {
        // nanoTime keeps each provider token distinct from run to run.
        assertNull(manager.authenticateWithToken("provider-token-" + System.nanoTime(), "facebook"));
        awaitAuthenticated();
        // An empty provider token fails at once with invalid_token.
        assertTrue(manager.authenticateWithToken("", "facebook").toString().contains("invalid_token"));
    }

    @Test
    public void coalitionTokenAndTokenDataOpenSessions() throws Exception {
        signUp();
        final String accessToken = OauthWrapper.OauthToken.getToken().access_token;

        assertNull(manager.authenticateCoalitionWithToken(accessToken));
        awaitAuthenticated();
        identity.states.clear();

        final Map<String, Object> data = new HashMap<>();
        data.put("access_token", accessToken);
        data.put("expires_in", 7200);
        // The same token passed as a map with access_token and expires_in keys; an empty map
        // returns an error instead.
        assertNull(manager.provideSessionMOAuthTokenData(data));
        awaitAuthenticated();
        assertNotNull(manager.provideSessionMOAuthTokenData(new HashMap<>()));
    }

    /**
     * Collects the callback's token and error; volatile because the refresh path may answer from
     * another thread.
     */
    static class TokenResult implements AccessTokenCallback {
        volatile String token;
        volatile ObveFenError error;

        @Override
        public void onResult(String accessToken, ObveFenError error) {
            this.token = accessToken;
            this.error = error;
        }
    }

    @Test
    public void accessTokenIsRefreshedWhenItExpires() throws Exception {
        signUp();
        final OauthWrapper.OauthToken stored = OauthWrapper.OauthToken.getToken();
        final TokenResult fresh = new TokenResult();
        manager.getAccessTokenWithCallback(fresh);
        // An unexpired token comes back synchronously, with no await, and must equal the stored
        // one.
        assertEquals(stored.access_token, fresh.token);

        // Issue time three hours back, in seconds; with a 7200-second (two-hour) life the token
        // expired an hour ago, which forces a refresh.
        final int hoursAgo = (int) (System.currentTimeMillis() / 1000) - 3 * 3600;
        // replaceToken stores this backdated copy in place of the current token, keeping the real
        // refresh token.
        new OauthWrapper.OauthToken(stored.access_token, "bearer", hoursAgo, 7200, stored.refresh_token, null, null).replaceToken();
        final TokenResult refreshed = new TokenResult();
        manager.getAccessTokenWithCallback(refreshed);
        await(() -> refreshed.token != null || refreshed.error != null);
        assertNotNull(refreshed.token);
        assertNotEquals(stored.access_token, refreshed.token);

        // A token host that answers with no token: the caller hears so.
        new OauthWrapper.OauthToken(refreshed.token, "bearer", hoursAgo, 7200, stored.refresh_token, null, null).replaceToken();
        // Port 0 lets the system pick a free port, which is read back to build the endpoint URL.
        final HttpServer tokenHost = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        tokenHost.createContext("/", exchange -> {
            // A 200 reply with no token fields; the caller must get an error and a null token.
            final byte[] body = "{\"status\":\"ok\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        tokenHost.start();
        final Properties settings = SMPConfig.getInstance().getAppProperties();
        final String tokenURL = settings.getProperty("OAuthTokenEndPoint");
        // The SDK reads the token endpoint from the app properties, so changing the property sends
        // the refresh to the local server.
        settings.setProperty("OAuthTokenEndPoint", "http://localhost:" + tokenHost.getAddress().getPort() + "/token");
        try {
            final TokenResult none = new TokenResult();
            manager.getAccessTokenWithCallback(none);
            await(() -> none.error != null);
            assertNull(none.token);
        } finally {
            settings.setProperty("OAuthTokenEndPoint", tokenURL);
            tokenHost.stop(0);
        }
    }

    @Test
    public void logOutEndsTheSession() throws Exception {
        signUp();
        assertNull(manager.logOutUser());
        await(() -> identity.states.contains(IdentityManager.AuthState.LoggedOut));
        assertTrue(!ObveFen.getInstance().getUser().isRegistered());
        // Logging out also removes the stored OAuth token.
        assertNull(OauthWrapper.OauthToken.getToken());
        assertTrue(received("DELETE /api/v1/apps/demo-app/session"));
    }

    @Test
    public void authCodeComesFromTheRedirect() throws Exception {
        signUp();
        // The code arrives through the identity object after the authorize request, not as the
        // return value.
        assertNull(manager.requestAuthCode(null));
        await(() -> identity.code != null);
        assertTrue(received("GET /login/oauth/authorize?"));

        // The login session kept in the vault is enough without the web view's cookies.
        identity.code = null;
        // Removes every web view cookie, so this second request has only the stored login session
        // to rely on.
        CookieManager.getInstance().removeAllCookies(null);
        assertNull(manager.requestAuthCode(null));
        await(() -> identity.code != null);
    }

    /** Plays the web view's browser: sends the request with the web view's cookies and follows no redirect. */
    private static Response browse(Request.Builder request, String url) throws Exception {
        return new OkHttpClient.Builder().followRedirects(false).build()
                .newCall(request.url(url).header("Cookie", CookieManager.getInstance().getCookie(url)).build()).execute();
    }

    /** Plays the browser on the sign-in form: posts its hidden fields with the email and password to its action. */
    private static Response signIn(String page, String pageURL, String email, String password) throws Exception {
        // Collects every hidden input in page order, then adds email and password. The pattern
        // needs type, name and value in that order with double quotes, and the form action is
        // resolved against the page URL so relative actions work.
        final FormBody.Builder fields = new FormBody.Builder();
        final Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            fields.add(hidden.group(1), hidden.group(2));
        }
        final Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(page);
        assertTrue(page, action.find());
        return browse(new Request.Builder().post(fields.add("email", email).add("password", password).build()),
                HttpUrl.get(pageURL).resolve(action.group(1)).toString());
    }

    /** Starts web authorization from an app's activity: the web view it opens, which loaded the authorize URL. */
    private WebView startWebAuthorization(IdentityManager.WebAuthResponseType type) {
        // Builds the web authorization activity from the intent the app activity started, then
        // takes its web view as the first child of the content view.
        final Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(manager.startWebAuthorization(app, type));
        final Intent intent = shadowOf(app).getNextStartedActivity();
        final Activity web = Robolectric.buildActivity(WebAuthorizationActivity.class, intent).setup().get();
        final WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        final String authorize = shadowOf(view).getLastLoadedUrl();
        // The web view must have loaded the authorize URL for the expected client ID.
        assertTrue(authorize, authorize.startsWith("http://localhost:8090/login/oauth/authorize?client_id=demo-client"));
        return view;
    }

    /** Hands the page's redirect to the web view's client, which finishes the activity. */
    private static void follow(WebView view, Response redirect) {
        // The client must claim the redirect URL by returning true, and doing so must finish the
        // activity.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect.header("Location")));
        assertTrue(((Activity) view.getContext()).isFinishing());
    }

    @Test
    public void webAuthorizationHandsOnTheCode() throws Exception {
        signUp();
        final WebView view = startWebAuthorization(IdentityManager.WebAuthResponseType.AuthCode);
        // The first GET of the authorize URL already yields a redirect, because the signed-up
        // user's cookies go with it.
        try (Response redirect = browse(new Request.Builder(), shadowOf(view).getLastLoadedUrl())) {
            follow(view, redirect);
        }
        await(() -> identity.code != null);
    }

    @Test
    public void webAuthorizationSignsInALoggedOutUserWithTheToken() throws Exception {
        final String email = signUp();
        // Kept so the end of the test can check that the web sign-in restores the same user.
        final String user = Session.getSession().getUserID();
        final String loginHost = "http://localhost:8090/login";
        // Read before logout to confirm that logout changes the login session cookie, so the web
        // flow below starts logged out.
        final String loginSession = CookieUtils.getCookieForKey(loginHost, "_login_session");
        manager.logOutUser();
        await(() -> identity.states.contains(IdentityManager.AuthState.LoggedOut));
        identity.states.clear();
        assertNotEquals(loginSession, CookieUtils.getCookieForKey(loginHost, "_login_session"));

        final WebView view = startWebAuthorization(IdentityManager.WebAuthResponseType.AccessToken);
        final String authorize = shadowOf(view).getLastLoadedUrl();
        final String page;
        try (Response form = browse(new Request.Builder(), authorize)) {
            // The body can be read only once, so the page is kept as a string for both sign-in
            // attempts.
            page = form.body().string();
        }
        try (Response wrong = signIn(page, authorize, email, "wrong")) {
            assertEquals(200, wrong.code());
            final String again = wrong.body().string();
            // A wrong password re-renders the form with status 200 and an error message, still
            // carrying the redirect_uri field.
            assertTrue(again, again.contains("Invalid email or password.") && again.contains("name=\"redirect_uri\""));
        }
        try (Response redirect = signIn(page, authorize, email, "secret")) {
            // The token comes in the fragment of the app-scheme callback, as the AccessToken
            // response type asks.
            assertTrue(redirect.header("Location"), redirect.header("Location").startsWith("app-scheme://callback#access_token="));
            follow(view, redirect);
        }
        awaitAuthenticated();
        // The same user ID as before logout, and a new session was posted to the server.
        assertEquals(user, Session.getSession().getUserID());
        assertTrue(received("POST /api/v1/apps/demo-app/session"));
    }
}

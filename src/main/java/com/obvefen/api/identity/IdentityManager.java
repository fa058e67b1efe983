package com.obvefen.api.identity;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.data.SMPUserCreate;
import com.obvefen.core.SMPConfig;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.identity.IdentityController;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Properties;

/**
 * <p>The {@link com.obvefen.api.identity.IdentityManager} is in charge of managing the user identity and the
 * user registration experience for the ObveFen SDK.</p>
 *
 * <p>A set of configuration values is exposed so that the developer can build their
 * authentication logic accordingly.</p>
 */
public class IdentityManager extends BaseManager implements IdentityController.FromIdentityController {

    private static final String TAG = "ObveFen.Identity";

    /**
     * Created lazily by the first getInstance call and then reused; the private constructor makes
     * getInstance the only way to get one.
     */
    private static IdentityManager instance;

    private final IdentityController _identityController;

    /**
     * Held weakly, so this manager never keeps the listener reachable. Once the listener is
     * collected, auth code results and failures are dropped without notice.
     */
    private WeakReference<AuthCodeListener> _authCodeListener;

    /**
     * Starts as AuthCode. Only the two startWebAuthorization overloads change it, and
     * getWebAuthResponseType reads it back.
     */
    private WebAuthResponseType webAuthResponseType = WebAuthResponseType.AuthCode;

    public static IdentityManager getInstance() {
        if(instance == null) {
            instance = new IdentityManager();
        }

        return instance;
    }

    private IdentityManager() {
        super();
        // The controller gets this manager as its FromIdentityController, so its results come back
        // through the onUserProgress, onAuthCode and onAuthState methods below.
        this._identityController = new IdentityController(this);
    }

    /***************************************************************************
     // Public Methods
     ***************************************************************************/

    /**
     * <p>Generates a new user for the ObveFen service.</p>
     *
     * @param user the {@link SMPUserCreate} with which the user will be
     *             generated.
     * @return the {@link ObveFenError} in the case of a failure, otherwise null.
     */
    public ObveFenError createUser(SMPUserCreate user) {
        return this._identityController.createUser(user);
    }

    /**
     * <p>Attempts to authenticate the user via a previously registered
     * ObveFen account using an email and password.</p>
     *
     * @param userEmail the email with which the user should be authenticated.
     * @param password  the password with which the user should be authenticated.
     * @return the {@link ObveFenError} in the case of a failure, otherwise null.
     */
    public ObveFenError authenticateUser(String userEmail,
                                          String password) {
        return this._identityController.authenticateUser(userEmail, password);
    }

    /**
     * <p>Attempts to authenticate the provided 3rd party login credentials with
     * ObveFen.</p>
     *
     * @param authToken the authentication token with which the user will authenticate.
     * @param provider  the third party authentication provider.
     * @return the {@link ObveFenError} in the case of a failure, otherwise null.
     */
    public ObveFenError authenticateWithToken(String authToken,
                                               String provider) {
        // The raw provider string goes through the controller's processProvider first, and the
        // token is sent with that result.
        return this._identityController.authenticateWithToken(authToken, _identityController.processProvider(provider));
    }

    /**
     * <p>Attempts to authenticate a user with token data provided by the coalition.</p>
     *
     * @param userConfirmationTokenData the token data provided by the coalition to be
     *                                  passed along to ObveFen.
     * @return the {@link ObveFenError} in the case of a failure, otherwise null.
     */
    public ObveFenError authenticateCoalitionWithToken(String userConfirmationTokenData) {
        return this._identityController.authenticateCoalitionWithToken(userConfirmationTokenData);
    }

    /**
     * <p>Provides ObveFen with OAuth token data for a server-side authentication experience.</p>
     *
     * @param oAuthTokenData the authentication token data to store for the user.
     * @return the {@link ObveFenError} in the case of a failure, otherwise null.
     */
    public ObveFenError provideSessionMOAuthTokenData(Map oAuthTokenData) {
        return this._identityController.provideSessionMOAuthTokenData(oAuthTokenData);
    }

    /**
     * <p>Retrieves the user's access token and supplies it to the given callback.</p>
     *
     * @param callback the callback that is invoked when the access token is retrieved.
     */
    public void getAccessTokenWithCallback(AccessTokenCallback callback) {
        _identityController.getAccessTokenWithCallback(callback);
    }

    /**
     * <p>Log out the current user and resets the user context for the ObveFen service.</p>
     *
     * @return the {@link ObveFenError} in the case of a failure, otherwise null.
     */
    public ObveFenError logOutUser() {
        return this._identityController.logOutUser();
    }

    /**
     * Requests an authorization code from ObveFen for the current user.
     * The result is delivered to the {@link AuthCodeListener}.
     *
     * @param client_id the client ID key used for the authorization code request
     * @return the {@link ObveFenError} in the case of a failure, otherwise null.
     */
    public ObveFenError requestAuthCode(@Nullable String client_id) {
        return this._identityController.requestAuthCode(client_id);
    }

    /**
     * Set the authorization code listener for the call to invoke the
     * {@link #requestAuthCode(String)} method.
     * <p/>
     * Calling it with a null object removes the authorization code listener.
     *
     * @param listener the listener to set for the authorization code.
     */
    public void setAuthCodeListener(AuthCodeListener listener) {
        // Null clears the listener. Because the reference is weak, the caller must keep its own
        // strong reference for as long as it wants auth code callbacks.
        this._authCodeListener = (listener != null ? new WeakReference<AuthCodeListener>(listener) : null);
    }

    /**
     * Starts the web authorization flow expecting an authorization code.
     *
     * @param activity the activity the authorization window will be presented on.
     * @return the {@link ObveFenError} in the case of a failure, otherwise null.
     */
    public ObveFenError startWebAuthorization(Activity activity) {
        // Always resets the response type to AuthCode, even if an earlier call chose AccessToken.
        return startWebAuthorization(activity, WebAuthResponseType.AuthCode);
    }

    /**
     * This is an enhanced edition for {@link #startWebAuthorization(Activity)} where the caller can
     * choose the type of response expected from this request.
     * @param activity the activity the authorization window will be presented on.
     * @param responseType the type of the response type
     * @return see {@link #startWebAuthorization(Activity)}
     */
    public ObveFenError startWebAuthorization(Activity activity,
                                               WebAuthResponseType responseType) {
        // Stored before the controller is asked to start, so the new type is in place when the
        // flow begins. It stays stored even if the call returns an error.
        webAuthResponseType = responseType;
        return _identityController.startWebAuthorization(activity);
    }

    /**
     * The response type requested for the web authorization flow.
     * @return The current response type
     */
    public WebAuthResponseType getWebAuthResponseType() {
        return webAuthResponseType;
    }

    /**
     * Gets the application's specific ObveFen Properties, useful when determining
     * configurations associated with the ObveFen SDK setup.
     *
     * @return ObveFen's properties for your application.
     */
    @Nullable
    public Properties getAppProperties() {
        // This getter and the ones below read straight from the SMPConfig singleton and keep no
        // copy here. Any of them may return null.
        return SMPConfig.getInstance().getAppProperties();
    }

    /**
     * Gets the OAuth host URL for the application's current environment.
     *
     * @return OAuth host URL
     */
    @Nullable
    public String getOAuthHostURL() {
        return SMPConfig.getInstance().getOAuthHostURL();
    }

    /**
     * Gets the OAuth authorization endpoint for the application's current environment.
     *
     * @return OAuth authorization endpoint
     */
    @Nullable
    public String getOAuthAuthEndPoint() {
        return SMPConfig.getInstance().getOAuthAuthEndPoint();
    }

    /**
     * Gets the OAuth token endpoint for the application's current environment.
     *
     * @return OAuth token endpoint
     */
    @Nullable
    public String getOauthTokenEndpointKey() {
        return SMPConfig.getInstance().getOauthTokenEndpointKey();
    }

    /**
     * Retrieves the client ID set for the application.
     *
     * @return client ID
     */
    @Nullable
    public String getOAuthClientID() {
        return SMPConfig.getInstance().getOAuthClientID();
    }

    /**
     * Retrieves the Scope set for the application.
     *
     * @return Scope
     */
    @Nullable
    public String getOAuthScope() {
        return SMPConfig.getInstance().getOauthScope();
    }

    /**
     * Retrieves the return path for the application.
     *
     * @return redirect return uri
     */
    @Nullable
    public Uri getOAuthRedirectURI() {
        return SMPConfig.getInstance().getOAuthRedirectURI();
    }

    /***************************************************************************
     // created from the identity controller stage update
     ***************************************************************************/

    public enum AuthState {
        Unknown,
        Authenticated,
        LoggedOut,
        Failed
    }

    /**
     * Stage changes are only logged. They never reach the developer listener; only AuthState
     * changes and failures do.
     */
    @Override
    public void onUserProgress(final IdentityAuthenticateStage state, final ObveFenError error) {
        Log.d(TAG, String.format("Stage: %s, Error: %s", state,
                (error == null ? "No error" : error.getMessage())));
    }

    @Override
    public void onAuthCodeRequested(final String authCode) {
        // Posted through the inherited handler, so the listener runs on the handler's thread and
        // not on the controller's calling thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The weak reference is checked when the runnable runs, not when it is posted. A
                // listener cleared or collected in between does not receive the code.
                if(_authCodeListener != null && _authCodeListener.get() != null) {
                    AuthCodeListener listener = _authCodeListener.get();
                    listener.onAuthCodeRequested(authCode);
                }
            }
        });
    }

    @Override
    public void onAuthCodeFailure(final ObveFenError error) {
        // Goes to the auth code listener, not the IdentityListener. A failed auth code request is
        // reported only if an AuthCodeListener is set.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(_authCodeListener != null && _authCodeListener.get() != null) {
                    AuthCodeListener listener = _authCodeListener.get();
                    listener.onFailure(error);
                }
            }
        });
    }

    @Override
    public void onAuthStateUpdated(final AuthState state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // _developerListener comes from BaseManager. The cast requires the registered
                // listener to implement IdentityListener, or it throws ClassCastException.
                if(_developerListener != null && _developerListener.get() != null) {
                    IdentityListener listener = (IdentityListener)_developerListener.get();
                    listener.onAuthStateUpdated(state);
                }
            }
        });
    }

    @Override
    public void onFailure(final ObveFenError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Same delivery rule as auth state updates: posted to the handler and dropped if
                // no listener is reachable when it runs.
                if(_developerListener != null && _developerListener.get() != null) {
                    IdentityListener listener = (IdentityListener)_developerListener.get();
                    listener.onFailure(error);
                }
            }
        });
    }

    /**
     * Chosen per startWebAuthorization call and stored on the singleton, so the last call decides
     * the value that getWebAuthResponseType reports.
     */
    public enum WebAuthResponseType {
        AuthCode,
        AccessToken
    }

    /**
     * The stages passed to onUserProgress, which only logs them.
     */
    public enum IdentityAuthenticateStage {
        Starting,
        Created,
        Authenticated,
        SessionLoggedIn,
        Failed,
        Complete,
        SessionLoggedOut,
        Unknown
    }

    /**
     * The interface with which a developer can subscribe to the generation of authorization
     * codes.
     */
    public interface AuthCodeListener extends BaseManager.CallbackFromManager {
        /**
         * A call back used when ObveFen SDK has requested an authCode.
         * @param authCode the generated authCode.
         */
        public void onAuthCodeRequested(String authCode);
    }
}

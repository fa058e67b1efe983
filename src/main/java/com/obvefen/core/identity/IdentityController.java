package com.obvefen.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obvefen.R;
import com.obvefen.api.AchievementData;
import com.obvefen.api.SessionListener;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.ObveFenError.Type;
import com.obvefen.api.User;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.api.identity.AccessTokenCallback;
import com.obvefen.api.identity.IdentityManager;
import com.obvefen.api.identity.IdentityManager.AuthState;
import com.obvefen.api.identity.IdentityManager.IdentityAuthenticateStage;
import com.obvefen.api.identity.data.SMPUser;
import com.obvefen.api.identity.data.SMPUserCreate;
import com.obvefen.core.SMPConfig;
import com.obvefen.core.Session;
import com.obvefen.core.Util;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.base.ResultStatus;
import com.obvefen.core.identity.data.CoreSMPUser;
import com.obvefen.core.identity.util.OauthWrapper;
import com.obvefen.core.identity.util.OauthWrapper.OauthToken;
import com.obvefen.core.identity.util.Vault;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;
import com.obvefen.net.s2s.URLBuilder;

import java.net.HttpCookie;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

public class IdentityController extends BaseController {
    private static final String Default_Oauth_Provider = "obvefen_oauth";
    private static final String WEB_AUTH_ACTIVITY_CLASS = "com.obvefen.webauth.api.WebAuthorizationActivity";

    private static final String TAG = "ObveFen.IdentityCtrlr";
    private ObveFenListenerImpl _privateSessionListener;
    private Context _sessionContext = Session.getSession().getApplicationContext();
    
    public enum User_KINDS implements RequestProcessor.KINDS {
        CREATE_USER, AUTHENTICATE_USER, REFRESH_TOKEN, GET_AUTH_CODE
    }
    
    public static interface FromIdentityController extends CallbackFromController {
        public void onUserProgress(IdentityAuthenticateStage stage, ObveFenError error);
        public void onAuthStateUpdated(AuthState state);
        public void onAuthCodeRequested(String authCode);
        public void onAuthCodeFailure(ObveFenError error);
    }
    
    public IdentityController(CallbackFromController manager) {
        super(manager);
        _privateSessionListener = new ObveFenListenerImpl();
        // The listener is registered under the manager's simple class name, so it is keyed by that
        // class and not by this controller instance.
        Session.getSession().getSessionListenerManager().setSessionListener(manager.getClass().getSimpleName(), _privateSessionListener);
    }
    
    private class ObveFenListenerImpl implements SessionListener {
        private AuthState expected;
        
        public ObveFenListenerImpl() {
            expected = AuthState.Unknown;
        }
        
        public void onSessionStateChanged(ObveFen instance, ObveFen.State state) {
        }

        public void onSessionFailed(ObveFen instance, int errorCode) {
            Log.d(TAG, "Session failed: " + errorCode);
            onRequestFailed(new ObveFenError(instance.getResponseErrorMessage()));
        }

        public void onUserUpdated(ObveFen instance, User user) {
            // While expected is Unknown, user updates are ignored. After a match, expected is not
            // reset, so later updates are still compared against the last requested state.
            if(expected != AuthState.Unknown) {
                Log.d(TAG, "UserUpdated: R- " + user.isRegistered() + " L- " + user.isLoggedIn() + " S- " + expected);
                FromIdentityController callback = null;
                if(_managerListener != null && _managerListener.get() != null) {
                    callback = (FromIdentityController)_managerListener.get();
                }
                if(user.isRegistered() && expected == AuthState.Authenticated) {
                    if(callback != null) {
                        callback.onUserProgress(IdentityAuthenticateStage.SessionLoggedIn, null);
                        callback.onAuthStateUpdated(AuthState.Authenticated);
                    }
                    if(UserController.getInstance() != null) {
                        UserController.getInstance().fetchUser();
                    }
                } else if(!user.isRegistered() && expected == AuthState.LoggedOut) {
                    if(callback != null) {
                        callback.onUserProgress(IdentityAuthenticateStage.SessionLoggedOut, null);
                        callback.onAuthStateUpdated(AuthState.LoggedOut);
                    }
                    if(UserController.getInstance() != null) {
                        UserController.getInstance().resetCurrentUser();
                    }
                } else {
                    onRequestFailed(new ObveFenError(instance.getResponseErrorMessage(), user));
                }
            }
        }

        public void onUnclaimedAchievement(ObveFen instance, AchievementData achievement) {
        }
    }
    
    /**
     * Create a new account on ObveFen and sign it in
     * 
     * This will create an account on ObveFen using the email/password provided.
     * 
     * Once your create your account, ObveFen will automatically attempt to authenticate your
     * account and establish a session. 
     * 
     * See - {@link #authenticateUser}, {@link #authenticateWithToken}
     * We recommend that you verify user's email especially if you are setting 
     * 'password'. The code below shows how to create an user from an Activity
     * <pre>{@code
     * protected void onCreate(Bundle savedInstanceState) {
     *   SMPUserCreate user = new SMPUserCreate();
     *   user.setEmail("user@example.com");
     *   user.setPassword("user_password");
     *   
     *   IdentityController idController = new IdentityController(this);
     *   ObveFenError error = idController.createUser(user);
     *   if(error != null) {
     *     // Got an error check error
     *   }
     * }
     * public void onUserProgress(IdentityAuthenticateStage stage, ObveFenError error) {
     *   if(error != null){
     *     // Got in error during create/authentication/session txn
     *   }
     *   
     *   if(stage == IdentityAuthenticateStage.Created) {
     *     // User account has been created
     *   } else if (state == IdentityAuthenticateStage.SessionLoggedIn){
     *     // User has been automatically logged in 
     *   }
     * }
     *   
     * }</pre>
     * 
     * To receive callbacks from authentication, you need to implement the {@link FromIdentityController} interface. See
     * {@link IdentityManager} for details 
     * 
     * Note:
     * You should not attempt a second call on the identity manager till the {@link FromIdentityController} interface's
     * callback {@link FromIdentityController#onUserProgress(IdentityAuthenticateStage, ObveFenError)} has returned 
     * with a {@link IdentityAuthenticateStage} of either - 
     * a) {@link IdentityAuthenticateStage#Failed}
     * b) {@link IdentityAuthenticateStage#Authenticated}
     * 
     * Failure to do this will cause unknown behavior!
     * 
     * @param SMPUserCreate create - object that contains user data for user creation. See {@link SMPUserCreate} 
     */
    public ObveFenError createUser(SMPUserCreate create) {
        //Init the context
        _sessionContext = Session.getSession().getApplicationContext();
        
        // Validation runs in order: null create, then email, then password. The first failure is
        // returned, and no Starting progress or request follows. A null return only means the
        // request was sent; results arrive through the callbacks.
        ObveFenError error = null;
        if(create == null) {
            error = new ObveFenError(Type.Unknown, "validation_no_create", _sessionContext.getString(R.string.validation_no_create));
        } else  if(!Util.isEmailValid(create.getEmail())) {
            error = new ObveFenError(Type.Unknown, "validation_bad_email", String.format(_sessionContext.getString(R.string.validation_invalid_email), create.getEmail()));
        } else if (!Util.isPasswordValid(create.getPassword())) {
            error = new ObveFenError(Type.Unknown, "validation_no_password", _sessionContext.getString(R.string.validation_no_password));
        } else {
            FromIdentityController controller = null;
            if(_managerListener != null && _managerListener.get() != null) {
                controller = (FromIdentityController)_managerListener.get();
            }
            if(controller != null) { 
                controller.onUserProgress(IdentityAuthenticateStage.Starting, null);
            }
            CreateUserRequest request = new CreateUserRequest(create);
            HttpRequest httpReq = new HttpRequestBuilder(HttpClient.Method.POST).body(request).build();
            postHttp(User_KINDS.CREATE_USER, httpReq);
        }
        return error;
    }
    
    /**
     * Sign into your ObveFen account using user credentials via oAuth user and establish a session
     * 
     * This will sign into your ObveFen account. You will provide your email address and password and 
     * if authenticated ObveFen will establish a tracking session for the signed-in user.
     * 
     * Once your authenticate your account, ObveFen will automatically attempt to authenticate your
     * account and establish a session. 
     * 
     * See - {@link #authenticateWithToken}, {@link #createUser}
     * 
     * <pre>{@code 
     * protected void onCreate(Bundle savedInstanceState) {
     *   IdentityController idController = new IdentityController(this);
     *   ObveFenError error = idController.authenticateUser(userEmail, userPassword);
     *   if(error != null) {
     *     // Got an error check error
     *   }
     * }
     * public void onUserProgress(IdentityAuthenticateStage stage, ObveFenError error) {
     *   if(error != null){
     *     // Got in error during authentication/session txn
     *   }
     *   
     *   if(stage == IdentityAuthenticateStage.Starting) {
     *     // Authentication has started
     *   } else if (state == IdentityAuthenticateStage.SessionLoggedIn){
     *     // User has been automatically logged in 
     *   }
     * }
     *   
     * }</pre>
     * 
     * To receive callbacks from authentication, you need to implement the {@link FromIdentityController} interface. See
     * {@link IdentityManager} for details 
     * 
     * Note:
     * You should not attempt a second call on the identity manager till the {@link FromIdentityController} interface's
     * callback {@link FromIdentityController#onUserProgress(IdentityAuthenticateStage, ObveFenError)} has returned 
     * with a {@link IdentityAuthenticateStage} of either - 
     * a) {@link IdentityAuthenticateStage#Failed}
     * b) {@link IdentityAuthenticateStage#Authenticated}
     * 
     * Failure to do this will cause unknown behavior!
     * 
     * @param userEmail - the email address for the user
     * @param password - the password for the user
     */
    public ObveFenError authenticateUser(String userEmail, String password) {
        //Init the context
        _sessionContext = Session.getSession().getApplicationContext();
        
        ObveFenError error = null;
        // Only a null password is rejected here. An empty password is passed on to the server.
        if(!Util.isEmailValid(userEmail)) {
            error = new ObveFenError(Type.ValidationError, "validation_invalid_email", String.format(_sessionContext.getString(R.string.validation_invalid_email), userEmail));
        } else if (password == null) {
            error = new ObveFenError(Type.ValidationError, "validation_no_user_password", _sessionContext.getString(R.string.validation_no_password));
        } else {
            FromIdentityController controller = null;
            if(_managerListener != null && _managerListener.get() != null) {
                controller = (FromIdentityController)_managerListener.get();
            }
            if(controller != null) { 
                controller.onUserProgress(IdentityAuthenticateStage.Starting, null);
            }
            AuthenticateUserRequest request = new AuthenticateUserRequest(userEmail, password, controller);
            // A null client_id means the request constructor has already reported the failure
            // through callOnFailure. Nothing is posted, and this method still returns null.
            if(null != request.client_id) {
                postHttp(User_KINDS.AUTHENTICATE_USER, new HttpRequestBuilder(HttpClient.Method.POST).body(request).build());
            }
        }
        return error;
    }
    
    /**
     * Sign into your ObveFen account using external token via oAuth provider and establish a session
     * 
     * This will sign into your ObveFen account. You will need to provide the external token obtained by 
     * the provider and if authenticated ObveFen will establish a tracking session for the signed-in user.
     * 
     * Once your authenticate your account, ObveFen will automatically attempt to authenticate your
     * account and establish a session. 
     * 
     * See - {@link #authenticateUser}, {@link #createUser}
     * 
     * <pre>{@code 
     * protected void onCreate(Bundle savedInstanceState) {
     *   IdentityController idController = new IdentityController(this);
     *   ObveFenError error = idController.authenticateWithToken("<provider_token>", "facebook");
     *   if(error != null) {
     *     // Got an error check error
     *   }
     * }
     * public void onUserProgress(IdentityAuthenticateStage stage, ObveFenError error) {
     *   if(error != null){
     *     // Got in error during authentication/session txn
     *   }
     *   
     *   if(stage == IdentityAuthenticateStage.Starting) {
     *     // Authentication has started
     *   } else if (state == IdentityAuthenticateStage.SessionLoggedIn){
     *     // User has been automatically logged in 
     *   }
     * }
     *   
     * }</pre>
     * 
     * To receive callbacks from authentication, you need to implement the {@link FromIdentityController} interface. See
     * {@link IdentityManager} for details 
     * 
     * Note:
     * You should not attempt a second call on the identity manager till the {@link FromIdentityController} interface's
     * callback {@link FromIdentityController#onUserProgress(IdentityAuthenticateStage, ObveFenError)} has returned 
     * with a {@link IdentityAuthenticateStage} of either - 
     * a) {@link IdentityAuthenticateStage#Failed}
     * b) {@link IdentityAuthenticateStage#Authenticated}
     * 
     * Failure to do this will cause unknown behavior!
     * 
     * @param token - the external provider token
     * @param provider - the external provider
     */
	public ObveFenError authenticateWithToken(String token, String provider) {
		// Unlike createUser and authenticateUser, this method does not refresh _sessionContext. It
		// uses the context captured when the controller was built.
		ObveFenError error = null;
        if(token == null || token.isEmpty()) {
            error = new ObveFenError(Type.ValidationError, "invalid_token", _sessionContext.getString(R.string.invalid_token));
        } else if(provider == null || provider.isEmpty()) {
            error = new ObveFenError(Type.ValidationError, "invalid_provider", _sessionContext.getString(R.string.invalid_provider));
        } else {
            FromIdentityController controller = null;
            if(_managerListener != null && _managerListener.get() != null) {
                controller = (FromIdentityController)_managerListener.get();
            }
            if(controller != null) { 
                controller.onUserProgress(IdentityAuthenticateStage.Starting, null);
            }
            AuthenticateWithTokenRequest request = new AuthenticateWithTokenRequest(token, provider, controller);
            // As with authenticateUser, a null client_id means the failure was already sent to the
            // callback's onFailure. The returned error stays null.
            if(null != request.client_id) {
                postHttp(User_KINDS.AUTHENTICATE_USER, new HttpRequestBuilder(HttpClient.Method.POST).body(request).build());
            }
        }
        
        return error;
	}
	
	/**
	 * Get an access token
	 * 
	 * This will get the access token from user's current oauth state.
	 * 
	 * 
	 * <pre>{@code 
     * protected void onCreate(Bundle savedInstanceState) {
     *   IdentityController idController = new IdentityController(this);
     *   idController.getAccessTokenWithCallback(new AccessTokenCallback() {
     *      public void onResult(String accessToken, ObveFenError e) {
     *          if(e == null) {
     *              // Now we have the access token
     *              Log.d("the_tag", "The access token: " + accessToken);
     *          } else {
     *              // look at the error
     *          }
     *      }
     *   });
     * }
     * 
     *   
     * }</pre>   
	 */
	public void getAccessTokenWithCallback(AccessTokenCallback callback) {
        ObveFenError error = null;
        // When a refresh is needed, the callback is handed to refreshToken. Otherwise it is called
        // exactly once here, with either a token or an error.
        if(OauthWrapper.instance().getNeedsTokenRefresh()) {
            OauthWrapper.instance().refreshToken(callback);
        } else {
            OauthToken token = OauthToken.getToken();
            if(token == null) {
                error = new ObveFenError(Type.ValidationError, "Client is not authenticated");
            } else {
                String accessToken = token.access_token;
                if(accessToken == null) {
                    error = new ObveFenError(Type.ServerError, "Client not authenticated, missing Access Token");
                } else {
                    callback.onResult(accessToken, null);
                }
            }
            if(error != null) {
                callback.onResult(null, error);
            }
        }
    }
    
    public ObveFenError authenticateCoalitionWithToken(String token){
        return handleOauthToken(token);
    }
    
    public ObveFenError provideSessionMOAuthTokenData(Map oAuthToken){
        ObveFenError error;
        OauthToken token = OauthToken.make(oAuthToken);
        // Data without a non-empty access_token is rejected before the token is replaced or the
        // session is touched.
        if(token.access_token == null || token.access_token.isEmpty()){
            error = new ObveFenError("Invalid data! Please provide valid OAuth data!!");
        }else{
            error = handleOauthToken(token);
        }
    	return error;
    }
    
    public ObveFenError logOutUser() {
        //remove OAuth token
        OauthToken oauthToken = OauthToken.getToken();
        if(oauthToken != null)
        	oauthToken.remove();
        //logout the user
        setPrivateSessionListenerExpected(IdentityManager.AuthState.LoggedOut);
        Session.getSession().logOutUser();
        return null;
    }
    
    /**
     * request auth code from OAuth authorization endpoint.
     *      
     * @param oAuthClientKey    client key setup in the config file which will be used for getting client id.
     */

    public ObveFenError requestAuthCode(String oAuthClientKey){
    	ObveFenError error = null;
    	// A login session cookie saved by a successful create or authenticate call is required.
    	// Without it no request is sent.
    	String cookie = Vault.instance(_sessionContext).readString(Vault.SMVaultClass.SMVaultClassOAuthLoginSessionCookie);
    	if (cookie == null){
    		error = new ObveFenError("Please make sure user is authenticated before refreshing auth code!!");
    		Log.e(TAG, error.getMessage());
    	}else{
    		Map<String, String> params = new HashMap<String, String>();
    		// The client id is looked up by the given key. A null or empty result stops the
    		// request with an error.
    		String clientID = SMPConfig.getInstance().getOAuthClientID(oAuthClientKey);
    		if(clientID == null || clientID.isEmpty()){
    			error = new ObveFenError("Invalid Client Key! Please make sure this client key is added in config file.");
    			Log.e(TAG, error.getMessage());
    		}else{
    			params.put("client_id", clientID);
    			params.put("redirect_uri", String.valueOf(SMPConfig.getInstance().getOAuthRedirectURI()));
    			params.put("response_type", "code");
    			// The scope value is given already percent-encoded, with %20 between the three
    			// scopes.
    			params.put("scope", "openid%20profile%20email");

    			getHttp(User_KINDS.GET_AUTH_CODE, new HttpRequestBuilder(HttpClient.Method.GET).header("Cookie", "_login_session=" + cookie).params(params).build());
    		}
    	}
    	return error;
    }
    
    private class UserErrors {
        private final Map<String, Object> error;
        private final Map<String, Object> errors;
        
        public UserErrors(Map<String, Object> error, Map<String, Object> errors) {
            this.error = error;
            this.errors = errors;
        }
        
        public String getCode() {
            // The code and message are taken only from "errors". The "error" map is used only by
            // getRaw, when "errors" is absent.
            if(errors != null && errors.get("code") != null) {
                return (String)errors.get("code");
            } else {
            	return _sessionContext.getString(R.string.unknown_code);
            }
        }
        
        public String getMessage() {
            if(errors != null) {
                //TODO: too hacky need to do better!
                if(errors.get("message") != null){
                    return (String)errors.get("message");
                }else if(errors.get("user") != null){
                    // Each field is flattened to "key => values". For example, {"email": ["is
                    // taken", "is invalid"]} gives "email => is taken, is invalid", and several
                    // fields are joined with ", ".
                    List<String> messages = new LinkedList<>();
                    for(Map.Entry<String, Object> msg: ((Map<String, Object>)errors.get("user")).entrySet()){
                        if(msg.getValue() instanceof  List)
                            messages.add(String.format("%s => %s", msg.getKey(), TextUtils.join(", ", (List<String>)msg.getValue())));
                        else if(msg.getValue() instanceof String)
                            messages.add(String.format("%s => %s", msg.getKey(), msg.getValue()));
                        else
                            messages.add(msg.getKey() + " => " + msg.getValue());
                    }
                    if(messages.size() > 0){
                        return TextUtils.join(", ", messages);
                    }
                }
            }

            // Also returned when "user" is present but empty.
            return _sessionContext.getString(R.string.temporarily_unavailable);
        }
        
        public Map<String, Object> getRaw() {
            if(errors != null) return errors;
            return error;
        }
    }
    
    public static class OauthStatus {
        private final Map raw;
        private final String error;
        
        public OauthStatus(Map raw) {
            this.raw = Collections.unmodifiableMap(raw);
            // The "error" key is removed from the caller's map, which this.raw only wraps. After
            // construction, getRaw and the caller's json no longer contain "error".
            this.error  = (String)raw.remove("error");
        }
        
        public boolean checkStatus() {
            return error == null;
        }
        
        public String getCode() {
            return "oauth_authenticate_error";
        }
        
        public String getMessage() {
            return error;
        }
        
        public Map<String, Object> getRaw() {
            return raw;
        }
        
        public boolean isError() {
            return error != null;
        }
    }
    
    /**
     * A null or empty provider becomes Default_Oauth_Provider. For example, null gives
     * "obvefen_oauth" and "facebook" stays "facebook".
     */
    public String processProvider(String provider) {
        String processedProvider = Default_Oauth_Provider;
        if(provider != null && !provider.isEmpty())  processedProvider = provider;
        return processedProvider;
    }
    
    private class CreateUserRequest {
        private final SMPUserCreate user;
        private final String client_id;
        
        public CreateUserRequest(SMPUserCreate create) {
            this.user = create;
            this.client_id = SMPConfig.getInstance().getOAuthClientID();
        }
    }
    
    private class AuthenticateUserRequest {
        private final String email;
        private final String password;
        private final String scope;
        private final String client_id;
        private final String grant_type;
        
        public AuthenticateUserRequest(String userEmail, String password, FromIdentityController callback) {
            this.email = userEmail;
            this.password = password;
            // The failure is reported through callOnFailure, and client_id is set to null to tell
            // the caller not to post.
            if (SMPConfig.getInstance().getOAuthClientID() == null) {
                ObveFenError error = new ObveFenError(ObveFenError.Severity.Hard, 
                                                            ObveFenError.Type.ServerError, 
                                                            "server_not_configured_for_oauth", 
                                                            _sessionContext.getString(R.string.server_not_configured_for_oauth), 
                                                            null, null, null);
                callOnFailure(error);
                client_id = null;
            } else {
                client_id = SMPConfig.getInstance().getOAuthClientID();
            }
            // Password grant with the openid scope. The field names are the body keys sent to the
            // token endpoint.
            this.scope = "openid";
            this.grant_type = "password";
        }
    }
    private class AuthenticateWithTokenRequest {
        private final String token;
        private final String provider;
        private final String scope;
        private final String client_id;
        private final String grant_type;
        
        public AuthenticateWithTokenRequest(String token, String provider, FromIdentityController callback) {
            this.token = token;
            this.provider = provider;
            // Here the failure goes straight to the given callback's onFailure, not through
            // callOnFailure.
            if(SMPConfig.getInstance().getOAuthClientID() == null) {
                ObveFenError error = new ObveFenError(ObveFenError.Severity.Hard, 
                                                            ObveFenError.Type.ServerError, 
                                                            "server_not_configured_for_oauth", 
                                                            _sessionContext.getString(R.string.server_not_configured_for_oauth), 
                                                            null, null, null);
                callback.onFailure(error);
                client_id = null;
            } else {
                client_id = SMPConfig.getInstance().getOAuthClientID();
            }
            this.scope = "openid";
            // The token_provider grant pairs the external token with its provider name.
            this.grant_type = "token_provider"; 
        }
    }
    
    private static class UserResult {
        private SMPUser user;
        
        public UserResult(Map raw) {
            // Removes "user" from the map it is given, so the caller's json loses that key.
            this.user = CoreSMPUser.make((Map)raw.remove("user")); 
        }
        
        public SMPUser getUser() {
            return user;
        }
        
        public static UserResult make(Map raw){
            return raw == null ? null : new UserResult(raw);
        }
    }

    private ObveFenError handleOauthToken(String token){
        ObveFenError error = null;
        if(token != null) {
            // expected must be set before the session call so that the resulting onUserUpdated is
            // judged against Authenticated.
            setPrivateSessionListenerExpected(IdentityManager.AuthState.Authenticated);
            ObveFen.getInstance().authenticateWithToken(Default_Oauth_Provider, token);
        }else{
            error = new ObveFenError(Type.ServerError, ObveFenError.coalitionNoOauthToken, "Unexpected, no token for coalition");
        }
        return error;
    }

    private ObveFenError handleOauthToken(OauthToken token){
        ObveFenError error = null;
        if(token != null) {
            // The token is replaced before the session is asked to authenticate with its
            // access_token.
            token.replaceToken();
            setPrivateSessionListenerExpected(IdentityManager.AuthState.Authenticated);
            ObveFen.getInstance().authenticateWithToken(Default_Oauth_Provider, token.access_token);
        }else{
            error = new ObveFenError(Type.ServerError, ObveFenError.coalitionNoOauthToken, "Unexpected, no token");
        }
        return error;
    }

    /**
     * Every response goes through here. When no manager listener is left, the response is dropped:
     * no callbacks fire and no login cookie is saved.
     */
    public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
        FromIdentityController callback = null;
        if(_managerListener != null && _managerListener.get() != null) {
            callback = (FromIdentityController)_managerListener.get();
        }
        if(callback != null) {
            try{
                boolean success = false;
                if(kind == User_KINDS.GET_AUTH_CODE){
                    Headers headers = response.getHeaders();
                    String location = headers.get("Location");
                    if(location != null){
                        Uri uri = Uri.parse(location);
                        String authCode = uri.getQueryParameter("code");
                        if(authCode != null && !authCode.isEmpty()){
                            callback.onAuthCodeRequested(authCode);
                            success = true;
                        }
                    }
                    // A reply without a code in its redirect is an auth code failure only.
                    if(!success){
                        ObveFenError authFailure = new ObveFenError(_sessionContext.getString(R.string.cannot_find_redirect_uri));
                        callback.onAuthCodeFailure(authFailure);
                        callOnFailure(authFailure);
                        return;
                    }
                }else{
                    Map json = _gson.fromJson(response.getContent(), Map.class);
                    if(json == null) {
                        callOnFailure(new ObveFenError(String.format(_sessionContext.getString(R.string.malformed_json), response.getContent())));
                        return;
                    }

                    // The checks run in order: JSON parse, ResultStatus errors, OAuth "error"
                    // field. Only a response that passes all three reaches saveOAuthCookie, so a
                    // failed login never overwrites the stored cookie.
                    ResultStatus status = new ResultStatus(json);
                    if(status.isError()){
                        UserErrors err = new UserErrors(status.error, status.errors);
                        callOnFailure(new ObveFenError(Type.ServerError, err.getCode(), err.getMessage(), err.getRaw(), null));
                        return;
                    }
                    OauthStatus oauth = new OauthStatus(json);
                    if(oauth.isError()){
                        ObveFenError err = new ObveFenError(Type.ServerError, oauth.getCode(), oauth.getMessage(), oauth.getRaw(), null);
                        callOnFailure(err);
                        return;
                    }

                    // This cookie is what requestAuthCode later sends, so an auth code can only be
                    // requested after a create or authenticate call has succeeded.
                    saveOAuthCookie(response);

                    if (kind == User_KINDS.CREATE_USER) {
                        // UserResult takes "user" out of json, but "oauth" is read afterwards from
                        // the same map and is unaffected. A create response with no oauth access
                        // token falls through to the Failed path.
                        UserResult user = UserResult.make(json);
                        if (user != null) {
                            OauthToken token = OauthToken.make((Map) json.get("oauth"));
                            if (token.access_token != null && !token.access_token.isEmpty()) {
                                // Created and Authenticated are both reported before the session
                                // login is started. SessionLoggedIn only arrives later through
                                // onUserUpdated.
                                callback.onUserProgress(IdentityAuthenticateStage.Created, null);
                                callback.onUserProgress(IdentityAuthenticateStage.Authenticated, null);
                                handleOauthToken(token);
                                success = true;
                            }
                        }
                    } else if (kind == User_KINDS.AUTHENTICATE_USER) {
                        OauthToken token = OauthToken.make(json);
                        if (token.access_token != null && !token.access_token.isEmpty()) {
                            callback.onUserProgress(IdentityAuthenticateStage.Authenticated, null);
                            handleOauthToken(token);
                            success = true;
                        }
                    }
                }
                // Reached for any create or authenticate response that was not turned into a
                // token. It reports Failed progress, the Failed auth state and onFailure, in that
                // order.
                if(!success) {
                    ObveFenError error = new ObveFenError(String.format(_sessionContext.getString(R.string.malformed_json), response.getContent()), response);
                    callback.onUserProgress(IdentityAuthenticateStage.Failed, error);
                    callback.onAuthStateUpdated(AuthState.Failed);
                    callOnFailure(error);
                    return;
                }
            } catch (Exception e){
                callOnFailure(new ObveFenError(_sessionContext.getString(R.string.temporarily_unavailable)));
            }
        }
    }
    
    @Override
    public void onRequestFailed(ObveFenError error) {
        callOnFailure(error);
    }
    
    @Override
    public void baseURL(URLBuilder urlHelper, Map keepAround) {
        // The create URL is a placeholder template. The token and auth endpoints come from
        // SMPConfig. Any other kind leaves the URL unset.
        if(urlHelper.getKind().equals(User_KINDS.CREATE_USER)) {
            urlHelper.url(":login_host/:appid/accounts");
        } else if(urlHelper.getKind().equals(User_KINDS.AUTHENTICATE_USER)) {
            urlHelper.url(SMPConfig.getInstance().getOauthTokenEndpointKey());
        } else if(urlHelper.getKind().equals(User_KINDS.GET_AUTH_CODE)) {
        	urlHelper.url(SMPConfig.getInstance().getOAuthAuthEndPoint());
        }
    }
    
    public void callOnFailure(ObveFenError obveFenError) {
        FromIdentityController callback = null;
        if(_managerListener != null && _managerListener.get() != null) {
            callback = (FromIdentityController)_managerListener.get();
        }
        if(callback != null) {
            callback.onFailure(obveFenError);
        }
    }
    
    protected void setPrivateSessionListenerExpected(AuthState state) {
        _privateSessionListener.expected = state;
    }

    public ObveFenError startWebAuthorization(final Activity activity){
        // expected is set to Authenticated before the launch is tried, and it stays that way even
        // when the launch fails.
        setPrivateSessionListenerExpected(IdentityManager.AuthState.Authenticated);
            ObveFenError error;
            try{
                // The activity is looked up by name, so the web auth module is optional at build
                // time. A missing class or a NullPointerException during launch is returned as an
                // error, not thrown.
                Class<?> clazz = Class.forName(WEB_AUTH_ACTIVITY_CLASS);
                Intent intent = new Intent(activity, clazz);
                activity.startActivity(intent);
                error = null;
            }catch (ClassNotFoundException | NullPointerException e){
                error = new ObveFenError("Cannot find web auth activity! Please make sure to include ObveFen Web Auth Module! For more information, see https://mmc.obvefen.com/docs/mmc-sdk/#android-implementation");
                if(Log.isLoggable(TAG, Log.ERROR)){
                    Log.e(TAG, error.getMessage(), e);
                }
            }
        return error;
    }

    private void saveOAuthCookie(HttpResponse response){
        Headers headers = response.getHeaders();
        // OkHttp's Headers.get returns only the last value for a name, so only the last Set-Cookie
        // header is parsed. Only the first cookie in it named "_login_session" is stored.
        final String cookie = headers.get("Set-Cookie");
        // A reply that sets no cookie keeps the one stored before.
        if(cookie == null){
            return;
        }
        List<HttpCookie> httpCookies = HttpCookie.parse(cookie);
        for(HttpCookie oneCookie: httpCookies){
            if(oneCookie.getName().equals("_login_session")){
                //store it into vault
                Vault.instance(_sessionContext).saveString(Vault.SMVaultClass.SMVaultClassOAuthLoginSessionCookie, oneCookie.getValue());
                break;
            }
        }
    }
}

/*
 * Decides when the stored OAuth token needs renewing and renews it. A lazily created singleton
 * holds the application context. The nested OauthToken reads, saves and removes the token in Vault
 * through that singleton, so its static calls need OauthWrapper.instance() to resolve a context
 * from the Session. getNeedsTokenRefresh checks an override flag and then the stored token's
 * expiry. refreshToken posts the refresh token and client ID, checks the response on the main
 * thread, saves the new token, clears the override and passes the callback to IdentityManager for
 * the final result.
 */
package com.obvefen.core.identity.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.obvefen.R;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.api.identity.AccessTokenCallback;
import com.obvefen.api.identity.IdentityManager;
import com.obvefen.core.SMPConfig;
import com.obvefen.core.Session;
import com.obvefen.core.Util;
import com.obvefen.core.base.ResultStatus;
import com.obvefen.core.identity.IdentityController;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.http.IHttpResponseListener;
import com.obvefen.net.s2s.RequestProcessor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * OauthWrapper keeps the oauth defaults and handles refreshing the stored oauth token.
 */
public class OauthWrapper {
    /** A token expiring within this margin is treated as needing a refresh. */
    public static final int EXPIRY_TIME_TOLERANCE_MS = 1000 * 60 * 30;
    private static final String kOauthURL         = "kOauthURL";
    private static final String kOauthClientID    = "kOauthClientID";

     /** Oauth defaults read from the vault */
    private Map<String, String>        info;
    /**
     * When true, getNeedsTokenRefresh reports true without reading the token; set through
     * setNeedsTokenRefresh and cleared once a refresh stores a token that has an access token.
     */
    private boolean mNeedsTokenRefreshOverride;
    private final Context              appContext;
    /** Singleton instance */
    private static OauthWrapper        singleton;

    /**
     * Retrieves the OauthWrapper instance using the session's application context
     */
    public static OauthWrapper instance() {
        return instance(Session.getSession().getApplicationContext());
    }

    /** Retrieves the OauthWrapper instance and creates one if necessary */
    public static OauthWrapper instance(Context context) {
        // Only the first call with a non-null context creates the instance; later contexts are
        // ignored, and a null context before that returns null.
        if (singleton == null && context != null) {
            singleton = new OauthWrapper(context);
        }
        return singleton;
    }

    /**
     * The OAuth defaults are read from Vault once, here, so later changes to that vault class do
     * not reach this instance.
     */
    public OauthWrapper(Context context) {
        this.appContext = context;
        info = Vault.instance(context).readMap(Vault.SMVaultClass.SMVaultClassOAuthDefaults);
    }

    /**
     * True when the override is set, when no token is stored, when the expiry is unknown and there
     * is no access token, or when the expiry falls within the next 30 minutes; a token with
     * unknown expiry but an access token is kept. Example: created_at 1,000,000 s and expires_in
     * 3,600 s give an expiry of 1,003,600,000 ms, which needs a refresh once the current time
     * reaches 1,001,800,000 ms.
     */
    public boolean getNeedsTokenRefresh() {
        boolean oauthTokenNeedsRefresh = true;
        if (mNeedsTokenRefreshOverride) {
            return oauthTokenNeedsRefresh;
        }

        OauthToken oauthToken = OauthToken.getToken();
        
        if (oauthToken != null) {
            oauthTokenNeedsRefresh = false;
                    
            long expiryTimeMS = oauthToken.getExpirationTimeInMS();
            if (expiryTimeMS <= 0) {
                // unknown value
                if (oauthToken.access_token == null) {
                    oauthTokenNeedsRefresh = true;
                }
            }
            else {
                // check that the expiration date is far enough in the future
                long nowTimeMS = System.currentTimeMillis() + EXPIRY_TIME_TOLERANCE_MS;
                if (expiryTimeMS <= nowTimeMS) {
                    oauthTokenNeedsRefresh = true;
                }
            }
        }
        
        return oauthTokenNeedsRefresh;
    }

    public void setNeedsTokenRefresh(boolean newValue) {
        mNeedsTokenRefreshOverride = newValue;
    }

    /**
     * Request body for the refresh call; the refresh token is read from Vault at construction and
     * is null when no token is stored, which refreshToken rejects before sending anything.
     */
    private class RefreshTokenRequest {
        // field names are serialized as the request body keys
        private final String grant_type;
        private final String client_id;
        private final String refresh_token;

        public RefreshTokenRequest() {
            this.grant_type = "refresh_token";
            this.client_id = SMPConfig.getInstance().getOAuthClientID();

            if (OauthToken.getToken() == null) {
                this.refresh_token = null;
            } else {
                this.refresh_token = OauthToken.getToken().refresh_token;
            }
        }

    }

    /**
     * Reports every outcome through callback. Validation and response errors arrive directly, with
     * a null result. On success the new token is saved and the callback is handed to
     * IdentityManager.getAccessTokenWithCallback. Validation failures call back on the caller's
     * thread, and all later outcomes on the main thread.
     */
    public void refreshToken(final AccessTokenCallback callback) {
        RefreshTokenRequest requestToken = new RefreshTokenRequest();

        ObveFenError error = null;
        if (requestToken.refresh_token == null) {
            error = new ObveFenError(ObveFenError.Type.ValidationError,
                    "Failed to refresh access token! " +
                    "Refresh token is null.");
        }

        // Checked after the refresh token, so when both are null the reported error names the
        // client ID.
        if (requestToken.client_id == null) {
            error = new ObveFenError(ObveFenError.Type.ValidationError,
                    "Failed to refresh access token! " + "Client ID is null.");
        }

        if (error != null) {
            callback.onResult(null, error);
            return;
        }

        final HttpRequest request = new HttpRequestBuilder(HttpClient.Method.POST).body(requestToken)
                .baseURL(SMPConfig.getInstance().getOauthTokenEndpointKey()).build();

        RequestProcessor.get().makeSingleRequest(request, new IHttpResponseListener() {
            @Override
            public void onResponseRequestSent() {

            }

            @Override
            public void onRequestFinished(final HttpResponse response) {
                // The response is handled on the main looper, so the callback and the Vault write
                // below run on the main thread whatever thread the listener is called on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A status of 400 or more becomes a soft network error that carries the
                        // response, and the body is not parsed.
                        if (response.getStatusCode() >= 400) {
                            callback.onResult(null,
                                    new ObveFenError(ObveFenError.Severity.Soft,
                                            ObveFenError.Type.NetworkError, "Network", String.format(Locale.US,
                                            "Network issue (%d), temporary",
                                            response.getStatusCode()), null, null, response));
                        }
                        else {
                            Gson gson = new Gson();
                            // An empty or null body gives null here and is reported as malformed
                            // JSON.
                            Map json = gson.fromJson(response.getContent(), Map.class);
                            if (json == null) {
                                callback.onResult(null,
                                        new ObveFenError(String.format(appContext
                                        .getString(R.string.malformed_json), response.getContent())));
                            }
                            else {
                                // prep a partial instance that will have the status codes set
                                ResultStatus resultsStatus = new ResultStatus(json);
                                // Two status checks run in order, the generic ResultStatus first
                                // and then the OAuth-specific status, whose code, message and raw
                                // map go into the error.
                                if (resultsStatus.isError()) {
                                    callback.onResult(null,
                                            new ObveFenError(ObveFenError.Type.ServerError,
                                            appContext.getString(R.string.unknown_code)));
                                }
                                else {
                                    IdentityController.OauthStatus oauthStatus = new IdentityController.OauthStatus(json);
                                    if (oauthStatus.isError()) {
                                        // http error codes are handled above, so this is an oauth status error
                                        callback.onResult(null,
                                                new ObveFenError(ObveFenError.Type.ServerError,
                                                        oauthStatus.getCode(), oauthStatus.getMessage(), oauthStatus.getRaw()));
                                    }
                                    else {
                                        // The map constructor removes its keys from json, so json
                                        // no longer holds the token fields after this line.
                                        OauthToken newToken = OauthToken.make(json);
                                        // only keep the new token if it has an access token
                                        if(newToken.access_token != null && !newToken.access_token.isEmpty()) {
                                            // this overwrites existing token if it exists
                                            newToken.replaceToken();
                                            // Clearing the override after saving lets
                                            // getNeedsTokenRefresh judge the newly stored token
                                            // instead of forcing another refresh.
                                            mNeedsTokenRefreshOverride = false;
                                            IdentityManager.getInstance().getAccessTokenWithCallback(callback);
                                        } else {
                                            callback.onResult(null,
                                                    new ObveFenError(String.format(appContext
                                                    .getString(R.string.malformed_json), response.getContent())));
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /** Oauth token as stored in the vault */
    public static class OauthToken {
        public final String access_token;
        private final String token_type;
        private final long created_at;
        public final long expires_in;
        public final String refresh_token;
        private final String scope;
        public final String id_token; // may or may not be set

        /**
         * Removes its keys from oauthMap, so the caller's map is changed; created_at and
         * expires_in go through Util.intValue and are treated as seconds by getExpirationTimeInMS.
         */
        public OauthToken(Map oauthMap) {
            access_token = (String) oauthMap.remove("access_token");
            token_type = (String) oauthMap.remove("token_type");
            created_at = Util.intValue(oauthMap.remove("created_at"), 0);
            expires_in = Util.intValue(oauthMap.remove("expires_in"), 0);
            refresh_token = (String) oauthMap.remove("refresh_token");
            scope = (String) oauthMap.remove("scope");
            id_token = (String) oauthMap.remove("id_token");
        }

        public OauthToken(String access_token, String token_type, int created_at, int expires_in, String refresh_token, String scope, String id_token) {
            this.access_token = access_token;
            this.token_type = token_type;
            this.created_at = created_at;
            this.expires_in = expires_in;
            this.refresh_token = refresh_token;
            this.scope = scope;
            this.id_token = id_token;
        }

        /**
         * A null map gives a token built from an empty map, never a null token, so callers check
         * access_token as refreshToken does.
         */
        public static OauthToken make(Map raw) {
            return new OauthToken((raw == null? new HashMap() : raw));
        }

        /**
         * Builds the map that replaceToken saves and getToken reads back, using the same key names
         * the map constructor removes, so a saved token round-trips. The anonymous HashMap
         * subclass keeps a reference to this token.
         */
        public Map toMap() {
            return new HashMap() { {
                put("access_token", OauthToken.this.access_token);
                put("token_type", OauthToken.this.token_type);
                put("created_at", OauthToken.this.created_at);
                put("expires_in", OauthToken.this.expires_in);
                put("refresh_token", OauthToken.this.refresh_token);
                put("scope", OauthToken.this.scope);
                put("id_token", OauthToken.this.id_token);
            } };
        }

        /**
         * Reads Vault on every call instead of caching; returns null when nothing is stored or the
         * stored data cannot be read, because readString then yields null and Gson returns null
         * for it.
         */
        public static OauthToken getToken() {
            Map raw = Vault.instance(OauthWrapper.instance().appContext).readMap(Vault.SMVaultClass.SMVaultClassOAuthToken);
            return (raw == null)? null : new OauthToken(raw);
        }

        public long getExpirationTimeInMS() {
            // Adds the two second counts, then scales to milliseconds; both 0 give 0, which
            // getNeedsTokenRefresh treats as an unknown expiry.
            return (created_at + expires_in) * 1000;
        }

        /**
         * Overwrites whatever token is stored for this vault class.
         */
        public void replaceToken() {
            Vault.instance(OauthWrapper.instance().appContext).saveMap(Vault.SMVaultClass.SMVaultClassOAuthToken, this.toMap());
        }

        /**
         * Clears both the stored token and the login session cookie.
         */
        public void remove() {
            Vault.instance(OauthWrapper.instance().appContext).remove(Vault.SMVaultClass.SMVaultClassOAuthToken);
            Vault.instance(OauthWrapper.instance().appContext).remove(Vault.SMVaultClass.SMVaultClassOAuthLoginSessionCookie);
        }
    }

}

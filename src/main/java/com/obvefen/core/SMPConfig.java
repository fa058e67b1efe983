package com.obvefen.core;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings: the properties file shipped in the assets, read once through the session's
 * context. A getter whose key is missing returns null.
 */
public class SMPConfig {

    private static final String TAG = "ObveFen.SMPConfig";
    private static final String SETTINGS_FILE = "obvefen.properties";

    private static SMPConfig instance;

    private Properties appProperties;

    public static synchronized SMPConfig getInstance() {
        if (instance == null) {
            instance = new SMPConfig();
        }
        return instance;
    }

    public synchronized Properties getAppProperties() {
        if (appProperties == null) {
            final Context context = Session.getSession().getApplicationContext();
            if (context == null) {
                return null;
            }
            final Properties properties = new Properties();
            try (InputStream in = context.getAssets().open(SETTINGS_FILE)) {
                properties.load(in);
                appProperties = properties;
            } catch (IOException e) {
                Log.e(TAG, "Cannot read " + SETTINGS_FILE, e);
            }
        }
        return appProperties;
    }

    private String get(String key) {
        final Properties properties = getAppProperties();
        return properties == null ? null : properties.getProperty(key);
    }

    public String getAppKey() {
        return get("AppKey");
    }

    public String getOAuthHostURL() {
        return get("OAuthHostURL");
    }

    public String getOAuthAuthEndPoint() {
        return get("OAuthAuthEndPoint");
    }

    /**
     * The full URL of the token endpoint.
     */
    public String getOauthTokenEndpointKey() {
        return get("OAuthTokenEndPoint");
    }

    public String getOAuthClientID() {
        return get("OAuthClientID");
    }

    /**
     * The client id stored under the given settings key; with no key, the app's own client id.
     */
    public String getOAuthClientID(String key) {
        return key == null ? getOAuthClientID() : get(key);
    }

    public String getOauthScope() {
        return get("OAuthScope");
    }

    public Uri getOAuthRedirectURI() {
        final String uri = get("OAuthRedirectURI");
        return uri == null ? null : Uri.parse(uri);
    }
}

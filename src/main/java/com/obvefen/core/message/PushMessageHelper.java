package com.obvefen.core.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.obvefen.core.SMPConfig;
import com.obvefen.core.Session;

import java.util.Properties;

/**
 * Static helper that holds the GCM sender ID and keeps the push registration token in shared
 * preferences.
 */
public class PushMessageHelper {

    /*package*/ final static String TAG = "ObveFen.PushHelper";
    private static final String SENDER_ID_KEY = "GCMSenderID";
    /*package*/
    static String SENDER_ID = "";

    private static final String[] TOPICS = {"global"};

    /** Sets the GCM sender ID.
     *
     * @param senderID the sender_id set when registering with GCM
     */
    public static void setSenderId(String senderID) {
        SENDER_ID = senderID;
    }

    /** Returns the sender ID, reading it from the app properties when not set. */
    public static String getSenderId() {
        // Lazily read from the app properties while empty; a value given to setSenderId takes
        // precedence.
        if (SENDER_ID.isEmpty()) {
            Properties properties = SMPConfig.getInstance().getAppProperties();
            if (properties != null) {
                SENDER_ID = properties.getProperty(SENDER_ID_KEY, "");
            }
        }
        return SENDER_ID;
    }

    /**
     * Gets the stored registration token.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    @NonNull
    public static String getRegistrationToken() {
        String registrationId;

        final SharedPreferences prefs = getPreferences();
        // Both a missing entry and a stored empty string are returned as "".
        registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId == null || registrationId.equals("")) {
            Log.d(TAG, "Registration not found.");
            return "";
        }

        Log.d(TAG, "Push Token found!");
        return registrationId;
    }


    /**
     * Stores the registration ID in the application's
     * {@code SharedPreferences} and sends it on if push notifications are enabled.
     *
     * @param regId registration ID
     */
    public static void storeRegistrationId(String regId) {
        // The token is stored before sending, because sendTokenToServer reads it back through
        // getRegistrationToken.
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.apply();
        // The token stays stored even when push is disabled.
        if (Session.getSession().isPushNotificationEnabled(null)) {
            sendTokenToServer();
        }
    }

    /**
     * Fetches a GCM token in the background and stores it.
     */
    public static void registerInBackground() {
        // getToken blocks, so it runs off the main thread. On any exception the error is only
        // logged and nothing is stored.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String token = "";
                try {
                    InstanceID instanceID = InstanceID.getInstance(Session.getSession().getApplicationContext());
                    token = instanceID.getToken(PushMessageHelper.getSenderId(), "GCM", null);
                    Log.d(TAG, "GCM Registration Token received.");
                    // Persist the regID
                    storeRegistrationId(token);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to complete token refresh", e);
                }
                return token;
            }

            // The result is unused; storing happens in doInBackground.
            @Override
            protected void onPostExecute(String s) {}
        }.execute(null, null, null);
    }

    public static void storeFirebaseToken(String token) {
        // A null or empty token is rejected with a log and never overwrites the stored one.
        if (token != null && !token.isEmpty()) {
            Log.d(TAG, "Firebase Registration Token received.");
            // Persist the regID
            storeRegistrationId(token);
        } else {
            Log.e(TAG, "Failed! Please make sure to use a valid registration token.");
        }
    }

    /**
     * @return Application's SharedPreferences.
     */
    private static SharedPreferences getPreferences() {
        // This relies on the session having an application context. The key below is shared with
        // getRegistrationToken and storeRegistrationId.
        return Session.getSession().getApplicationContext().getSharedPreferences("deviceIDFile", Context.MODE_PRIVATE);
    }

    /**
     * Passes the registration token to the session.
     */
    public static void sendTokenToServer() {
        Session.getSession().updatePushNotificationToken(getRegistrationToken());
    }

    public static final String PROPERTY_REG_ID = "registration_id";
}

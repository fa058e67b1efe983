package com.obvefen.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.obvefen.api.campaign.CampaignsManager;
import com.obvefen.api.message.MessagesManager;
import com.obvefen.core.Session;

import org.json.JSONObject;

/**
 * The SDK's entry: an app calls setApplicationContext first (from Application.onCreate), before
 * any manager's getInstance().
 */
public class ObveFen {

    public enum State {
        Closed, Open
    }

    public enum ActivityType {
        PORTAL
    }

    private static final String TAG = "ObveFen";

    private static final ObveFen instance = new ObveFen();

    public static ObveFen getInstance() {
        return instance;
    }

    public void setApplicationContext(Context context) {
        Session.getSession().setApplicationContext(context);
    }

    public User getUser() {
        return Session.getSession().getUser();
    }

    public String getResponseErrorMessage() {
        return Session.getSession().getResponseErrorMessage();
    }

    public void authenticateWithToken(String provider, String token) {
        Session.getSession().authenticateWithToken(provider, token);
    }

    public MessagesManager getMessageManager() {
        return MessagesManager.getInstance();
    }

    public CampaignsManager getCampaignsManager() {
        return CampaignsManager.getInstance();
    }

    /**
     * Opens the URL full screen over the activity the user sees; its result comes back to that
     * activity with the request code.
     */
    public void presentActivity(ActivityType type, String url, int requestCode) {
        final Activity activity = Session.getSession().getVisibleActivity();
        if (activity == null) {
            Log.e(TAG, "No visible activity to present " + type + " from");
            return;
        }
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), requestCode);
    }

    /**
     * Reports an action on a feed message (a click, a view) to the server.
     */
    public void logAction(String action, int count, JSONObject payloads) {
        Session.getSession().logAction(action, count, payloads);
    }
}

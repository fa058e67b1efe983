package com.obvefen.api;

import android.content.Context;

import com.obvefen.core.Session;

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
}

package com.obvefen.core;

import com.obvefen.api.User;

/**
 * The user of the session: registered and logged in once the server opened a session for it.
 */
public class UserImpl implements User {

    public interface OptOutListener {
        void onOptInFailed();

        void onOptInSucceeded();
    }

    private final String id;
    private final int availablePoints;

    /**
     * A null id is the user of no session.
     */
    public UserImpl(String id, int availablePoints) {
        this.id = id;
        this.availablePoints = availablePoints;
    }

    public String getID() {
        return id;
    }

    public int getAvailablePoints() {
        return availablePoints;
    }

    @Override
    public boolean isRegistered() {
        return id != null;
    }

    @Override
    public boolean isLoggedIn() {
        return id != null;
    }
}

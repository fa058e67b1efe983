package com.obvefen.api;

/**
 * The user of the current session.
 */
public interface User {

    boolean isRegistered();

    boolean isLoggedIn();
}

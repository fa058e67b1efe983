/*
 * Base for server-to-server clients: each instance registers itself with the shared
 * RequestProcessor under its concrete class, then hands GET, PUT, POST and DELETE requests to it
 * tagged with a kind and that class. Subclasses supply the URL through baseURL and handle
 * onComplete and onRequestFailed, reporting problems to a weakly held CallbackFromController. It
 * also records the session's user ID so a later check can tell that the user has switched.
 */
package com.obvefen.core.base;

import com.google.gson.Gson;
import com.obvefen.api.ObveFenError;
import com.obvefen.core.Session;
import com.obvefen.core.Util;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;
import com.obvefen.net.s2s.URLBuilder;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

/**
 * This is the Base Controller (or Client) for all the s2s clients.
 */
public abstract class BaseController implements RequestProcessor.CallbackFromRequestProcess {

    private static final String TAG = "ObveFen.BaseController";

    protected final Gson _gson = new Gson();
    /**
     * Weak reference, so the controller does not keep its manager alive; it is null when no
     * listener was passed, and get() may still yield null later.
     */
    protected final WeakReference<CallbackFromController> _managerListener;

    /* Last known userID so we can detect changes later. */
    private String userID;

    /**
     * getClass() names the concrete subclass, so each controller type is registered under its own
     * class.
     */
    public BaseController(final CallbackFromController listener) {

        /* All concrete base controllers need to register with request processor. */
        RequestProcessor.get().registerController(getClass(), this);

        _managerListener = (listener == null) ? null : new WeakReference<>(listener);

    }

    /**
     * Always returns true; the same holds for the PUT, POST and DELETE helpers.
     */
    protected boolean getHttp(RequestProcessor.KINDS kind, HttpRequest httpRequest) {
        RequestProcessor.get().getHttp(kind, getClass(), httpRequest);
        return true;
    }

    protected boolean putHttp(RequestProcessor.KINDS kind, HttpRequest httpRequest) {
        RequestProcessor.get().putHttp(kind, getClass(), httpRequest);
        return true;
    }

    public boolean postHttp(RequestProcessor.KINDS kind, HttpRequest httpRequest) {
        RequestProcessor.get().postHttp(kind, getClass(), httpRequest);
        return true;
    }

    protected boolean deleteHttp(RequestProcessor.KINDS kind, HttpRequest httpRequest) {
        RequestProcessor.get().deleteHttp(kind, getClass(), httpRequest);
        return true;
    }

    /**
     * Prefers the session's custom locale, else Util.getLocale(); the result is null only if both
     * are null.
     */
    protected String getLocaleString() {
        final Locale locale = (Session.getSession().getCustomLocale() != null ? Session.getSession().getCustomLocale() : Util.getLocale());
        return locale != null ? Util.getCustomLocale(locale) : null;
    }

    protected void updateUserID() {
        userID = Session.getSession().getUserID();
    }

    /**
     * False until updateUserID has stored a non-null ID; after that, true whenever the session's
     * ID differs, including when it has become null.
     */
    public boolean userIsChanged() {
        return userID != null && !userID.equals(Session.getSession().getUserID());
    }

    @Override
    public abstract void baseURL(URLBuilder urlBuilder, Map keepAround);

    @Override
    public abstract void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response);

    @Override
    public abstract void onRequestFailed(ObveFenError error);

    public interface CallbackFromController {
        void onFailure(ObveFenError obveFenError);
    }

}

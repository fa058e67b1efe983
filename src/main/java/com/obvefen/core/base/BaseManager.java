/*
 * Base for managers that receive controller failures and report to a developer listener held by
 * weak reference, with a main-looper Handler and the same user-change check the controllers use.
 */
package com.obvefen.core.base;

import android.os.Handler;
import android.os.Looper;

import com.obvefen.api.ObveFenError;
import com.obvefen.core.Session;

import java.lang.ref.WeakReference;

public abstract class BaseManager implements BaseController.CallbackFromController{

    /**
     * Runnables posted here run on the main thread.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    /* Class specific weak ref listener to callback to the developer. */
    protected WeakReference<CallbackFromManager> _developerListener;

    /* Last known userID so we can detect changes later. */
    private String userID;

    public BaseManager() {}

    public void setListener(CallbackFromManager baseListener) {
        _developerListener = (baseListener == null) ? null : new WeakReference<>(baseListener);
    }

    public CallbackFromManager getListener() {
        // Null when no listener is set or the weak reference has been cleared.
        return _developerListener != null ? _developerListener.get() : null;
    }

    public interface CallbackFromManager {
        void onFailure(ObveFenError error);
    }

    protected void updateUserID() {
        userID = Session.getSession().getUserID();
    }

    protected boolean userIsChanged() {
        return userID != null && !userID.equals(Session.getSession().getUserID());
    }

}

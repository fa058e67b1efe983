/*
 * Keeps listeners under string tags through weak references, so registering a listener does not
 * keep it alive, and fans a SessionListenerCallback out to them on a given Handler. callListeners
 * gathers the live tagged listeners first, then any started Activity that implements
 * SessionListener, and posts one callback per distinct instance. Registration and removal are
 * synchronized, while dispatch reads the concurrent map without taking that lock.
 */
package com.obvefen.core.listeners;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.obvefen.api.SessionListener;
import com.obvefen.core.ActivitiesManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SessionListenerManager holds weak references to SessionListeners, keyed by tag, and dispatches
 * callbacks to them and to any started Activity that is a SessionListener.
 */
public class SessionListenerManager {

    private static final String TAG = "ObveFen.SesLis";

    /**
     * Tag to weak reference; a collected listener leaves its entry in place with a null referent.
     */
    private final Map<String,WeakReference<SessionListener>> sessionListeners = new ConcurrentHashMap<String, WeakReference<SessionListener>>();

    public void callListeners(final Handler listenerHandler, final SessionListenerCallback callback) {
        // Dedupes by equals and hashCode, so a listener stored under two tags, or an Activity also
        // stored by tag, gets one callback.
        Set<SessionListener> called = new HashSet<SessionListener>();

        for (final SessionListener sl : getSessionListeners()) {
            // Cleared weak references arrive here as null and are skipped.
            if (sl != null && !called.contains(sl)) {
                called.add(sl);
                postCallback(listenerHandler, callback, sl);
            }
        }
        for (final Activity activity : ActivitiesManager.getStartedActivities()){
            if (activity instanceof SessionListener && !called.contains(activity)){
                called.add((SessionListener)activity);
                postCallback(listenerHandler, callback, (SessionListener)activity);
            }
        }
    }

    /**
     * The callback runs later on the handler's thread, logging its name and log() text under
     * "ObveFen.Session" when debug logging is enabled, then calling execute. An exception thrown
     * by post itself is logged and swallowed, so the dispatch loop keeps going; exceptions thrown
     * inside execute are outside this try.
     */
    private void postCallback(Handler listenerHandler, final SessionListenerCallback callback, final SessionListener listener) {
        try {
            listenerHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (Log.isLoggable("ObveFen.Session", Log.DEBUG)) {
                        Log.d("ObveFen.Session", callback.getName() + ": " + callback.log());
                    }
                    callback.execute(listener);
                }
            });
        } catch (Throwable t) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Exception calling: " + callback.getName(), t);
            }
        }
    }

    /**
     * Returns null both for an unknown tag and for a listener that has been collected.
     */
    public SessionListener getSessionListener(String from) {
        WeakReference<SessionListener> ref = sessionListeners.get(from);
        return ref != null ? ref.get() : null;
    }

    /**
     * Delegates to addSessionListener, so a null listener also removes the tag.
     */
    public void setSessionListener(String from, SessionListener sessionListener) {
        addSessionListener(from, sessionListener);
    }
    

    /**
     * Replaces any listener already stored under the same tag; a null listener removes the tag
     * instead.
     */
    public synchronized void addSessionListener(String from, SessionListener sessionListener) {
        if (null != sessionListener) {
            sessionListeners.put(from, new WeakReference<SessionListener>(sessionListener));
        } else {
            removeSessionListener(from);
        }
    }

    public synchronized void removeSessionListener(String from) {
        sessionListeners.remove(from);
    }

    /**
     * Matches live referents by identity and removes only the first tag found; other tags holding
     * the same listener stay.
     */
    public synchronized void removeSessionListener(SessionListener sessionListener) {
        if (null != sessionListener) {
            String toRemove = null;
            for (Map.Entry<String, WeakReference<SessionListener>> entry : sessionListeners.entrySet()) {
                SessionListener check = entry.getValue().get();
                if (check != null && check == sessionListener) {
                    toRemove = entry.getKey();
                    break;
                }
            }
            if (null != toRemove) {
                removeSessionListener(toRemove);
            }
        }
    }
    
    /**
     * Snapshot of current referents, including a null for each collected listener.
     */
    private List<SessionListener> getSessionListeners() {
        List<SessionListener> listeners = new ArrayList<SessionListener>();
        for (WeakReference<SessionListener> sr : sessionListeners.values()) {
            if (sr != null) {
                listeners.add(sr.get());
            }
        }
        return listeners;
    }

}

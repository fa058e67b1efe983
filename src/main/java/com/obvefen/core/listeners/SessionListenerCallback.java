/*
 * Named unit of work run against a SessionListener; subclasses implement execute and log, and the
 * name is fixed at construction.
 */
package com.obvefen.core.listeners;

import com.obvefen.api.SessionListener;

public abstract class SessionListenerCallback {
    private String callerName;

    public SessionListenerCallback(String name){

        callerName = name;

    }

    public String getName(){
        return callerName;
    }

    public abstract void execute(SessionListener listener);

    public abstract String log();
}

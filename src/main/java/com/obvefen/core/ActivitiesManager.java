/*
 * Keeps static state shared by every instance. It holds the list of started activities, added on
 * start and removed on stop, and the activity last resumed, cleared when that same activity
 * pauses. Every read and write locks on the class. getStartedActivities returns a copy, so a
 * caller can iterate while callbacks change the list. The app counts as in the background exactly
 * when no activity is started.
 */
package com.obvefen.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the app's activities through the lifecycle callbacks the SDK's start registers: which
 * are started, and which one the user sees.
 */
public class ActivitiesManager implements Application.ActivityLifecycleCallbacks {

    private static final List<Activity> startedActivities = new ArrayList<>();
    private static Activity visibleActivity;

    public static synchronized Iterable<Activity> getStartedActivities() {
        return new ArrayList<>(startedActivities);
    }

    public static synchronized boolean isAppInBackground() {
        return startedActivities.isEmpty();
    }

    static synchronized Activity getVisibleActivity() {
        return visibleActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (ActivitiesManager.class) {
            startedActivities.add(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (ActivitiesManager.class) {
            visibleActivity = activity;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (ActivitiesManager.class) {
            // Only the activity recorded as visible is cleared. A pause that arrives after another
            // activity has resumed therefore leaves the newer one in place.
            if (visibleActivity == activity) {
                visibleActivity = null;
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (ActivitiesManager.class) {
            // remove drops a single occurrence of the activity.
            startedActivities.remove(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

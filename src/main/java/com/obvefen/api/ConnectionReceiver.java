package com.obvefen.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.obvefen.core.Session;

/**
 * Tells whether the device is online; the SDK's start registers it for connectivity changes.
 */
public class ConnectionReceiver extends BroadcastReceiver {

    private static final String TAG = "ObveFen.Connection";

    /**
     * Without a context, or a connectivity service, nothing says the device is offline.
     */
    public static boolean isNetworkAvailable() {
        final Context context = Session.getSession().getApplicationContext();
        final ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return true;
        }
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Network available: " + isNetworkAvailable());
    }
}

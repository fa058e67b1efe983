/*
 * Handles a tap on a push notification. It rebuilds the message from the intent extras and opens
 * its action URL, or launches the app when that URL is null or empty.
 */
package com.obvefen.api.message.notification.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.obvefen.api.ObveFen;
import com.obvefen.api.message.notification.data.NotificationMessage;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "ObveFen.PushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        NotificationMessage notificationMessage = ObveFen.getInstance().getMessageManager()
                .getPendingNotification(extras);

        PendingIntent pendingIntent;
        // An unparsable bundle is only logged, and nothing is launched.
        if (notificationMessage == null) {
            Log.e(TAG, "Cannot parse notificationMessage from bundle extras! ");
        } else {
            String url = notificationMessage.getActionURL();
            if (url == null || url.isEmpty()) {
                Log.e(TAG, "Push notification message does not have any action url! Will open app.");

                // Use default action: open the app
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // The launch intent carries no per-message data, so a fixed request code of 0 with
                // no flags is enough.
                pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
            } else {
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                openIntent.setData(Uri.parse(url));
                // ACTION_VIEW lets the system choose the handler for the URI, for example a
                // browser for an http link.
                pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            try {
                // Starts the chosen activity now; a cancelled intent is logged, not rethrown.
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, String.format("Failed to send pendingIntent! %s", e.getMessage()));
            }
        }
    }
}

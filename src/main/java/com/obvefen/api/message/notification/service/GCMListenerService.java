/*
 * Turns an incoming GCM data bundle into a single clickable system notification. onMessageReceived
 * wraps the bundle in a notification message. generatePendingIntent stores the tap target in the
 * pendingIntent field and then calls sendNotification, which reads that field. The tap target is a
 * broadcast to NotificationReceiver, or the app's launch activity when the message manager enables
 * bundle extras.
 */
package com.obvefen.api.message.notification.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.obvefen.api.ObveFen;
import com.obvefen.api.message.notification.data.NotificationMessage;
import com.obvefen.core.message.data.CoreNotificationMessage;

public class GCMListenerService extends GcmListenerService {

    public static final String TAG = "ObveFen.GCMService";

    /**
     * Every notification is posted under this one ID, so a newer push replaces the one still
     * showing instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * Written by generatePendingIntent and read by sendNotification, so they must run in that
     * order; a direct call to sendNotification uses whatever was stored last, or null.
     */
    protected PendingIntent pendingIntent; // Use this when build the notification to make it clickable

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // An empty bundle carries nothing to show, so no notification is posted.
        if (!data.isEmpty() ) {
            // we get a push notification data now
            NotificationMessage messageData = new CoreNotificationMessage(data);
            generatePendingIntent(messageData);  // this calls sendNotification(messageData) later
        }
    }

    public void generatePendingIntent(NotificationMessage pushNotificationData) {
        Bundle messageBundle = new Bundle();
        // The tap handler gets the message only as this JSON string under this key.
        messageBundle.putString(NotificationMessage.OBVEFEN_MESSAGE_DATA_KEY, pushNotificationData.getJsonString());

        if (!ObveFen.getInstance().getMessageManager().isUseBundleExtrasEnabled(getApplicationContext())) {

            Intent notificationIntent = new Intent(this, NotificationReceiver.class);
            notificationIntent.putExtras(messageBundle);
            // A time-based request code gives each push its own PendingIntent; with a shared code,
            // FLAG_UPDATE_CURRENT would overwrite the extras of an earlier pending one. The cast
            // keeps only the low 32 bits of the millisecond clock.
            this.pendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(),
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {

            // deliver action bundle to our client application via intent extras.
            Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
            launchIntent.putExtras(messageBundle);
            pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
                    launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        sendNotification(pushNotificationData);
    }

    public void sendNotification(NotificationMessage pushNotificationData) {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Stays 0 if the package lookup throws; otherwise it holds the app icon, used as both
        // small and large icon.
        int appIconResId = 0;   //Use zero as default icon resource id. This should not happen

        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            appIconResId = applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, String.format("Cannot find package app icon! %s", e.getMessage()));
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), appIconResId);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(appIconResId)
                        .setLargeIcon(largeIcon)
                        .setAutoCancel(true)
                        .setContentTitle(pushNotificationData.getTitle())
                        .setContentText(pushNotificationData.getBody())
                        .setContentIntent(pendingIntent);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}

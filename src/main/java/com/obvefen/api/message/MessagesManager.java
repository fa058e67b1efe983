package com.obvefen.api.message;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.message.notification.data.NotificationMessage;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.message.MessagesController;
import com.obvefen.core.message.PushMessageHelper;

import java.util.Map;

/**
 * The message manager is used to manage ObveFen messaging services.
 * This includes setting up and confirming push notifications, as well as building pending
 * {@link NotificationMessage} objects.
 */
public class MessagesManager extends BaseManager implements MessagesController.FromMessagesController {

    private static final String TAG = "ObveFen.Messages";

    /**
     * A singleton instance of this message manager.
     */
    private static MessagesManager instance;

    // Messages controller responsible for all message operations.
    private final MessagesController _messagesController = new MessagesController(this);

    /**
     * Gets a singleton instance of this {@link MessagesManager}.
     *
     * @return Instance of this {@link MessagesManager}
     */
    public static MessagesManager getInstance() {
        // Created on first call and then shared, so every caller uses this one instance and its
        // controller.
        if (instance == null) {
            instance = new MessagesManager();
        }
        return instance;
    }

    /**
     * Sets the sender ID for push notifications.
     *
     * @param id The ID of the sender.
     */
    public void setGCMSenderID(String id) {
        // Forwards to a static PushMessageHelper method. This manager keeps no copy of the ID.
        PushMessageHelper.setSenderId(id);
    }

    /**
     * Sets the notification registration ID for push notifications.
     *
     * @param registrationID The ID of the notification registration. Must not be null or empty.
     */
    @Deprecated
    public void setPushNotificationRegistrationID(String registrationID) {
        // A null or empty ID is only logged: nothing is stored, no error is returned, and any
        // earlier token is left as it was.
        if (registrationID == null || registrationID.isEmpty()) {
            Log.e(TAG, "Failed! Please make sure to use a valid registration ID.");
            return;
        }
        // The registration ID is handed on as the Firebase token.
        PushMessageHelper.storeFirebaseToken(registrationID);
    }

    /**
     * Sets the preference for enabling push notifications for the current device.
     *
     * @param enabled true to enabled push notifications
     */
    public void setPushNotificationEnabled(Boolean enabled) {
        // A null context selects the default global context, per the two-argument overload.
        setPushNotificationEnabled(enabled, (Context)null);
    }

    /**
     * Sets the preference for enabling push notifications for the current device.
     *
     * @param enabled true to enabled push notifications
     * @param context The context to persist this setting with. Leave null for default global context.
     */
    public void setPushNotificationEnabled(Boolean enabled, Context context) {
        // The boxed Boolean is forwarded as is, null included.
        _messagesController.setPushNotificationEnabled(enabled, context);
    }

    /**
     * Queries the set preference of whether push notifications are enabled.
     *
     * @return true if push notifications are enabled
     */
    public boolean isPushNotificationEnabled() {
        return isPushNotificationEnabled((Context) null);
    }

    /**
     * Queries the set preference of whether push notifications are enabled.
     *
     * @param context The context to use when retrieving this setting from. Leave null for default global context.
     * @return true if push notifications are enabled
     */
    public boolean isPushNotificationEnabled(Context context) {
        return _messagesController.isPushNotificationEnabled(context);
    }

    /**
     * Executes the pending notification message from provided bundle.
     *
     * @param messageBundle The bundle containing message details, as provided by push notification.
     * @param resultCode The code result to mark the message with.
     *
     * @return Returns {@link ObveFenError} if there is an error.
     */
    public ObveFenError executePendingNotificationFromPush(Bundle messageBundle, int resultCode) {
        return _messagesController.executePendingMessageFromPush(messageBundle, resultCode);
    }

    /**
     * Executes the pending notification message from provided object.
     *
     * @param message The notification message containing message details, as retrieved
     *                with {@link #getPendingNotification(Bundle)}.
     *
     * @return Returns {@link ObveFenError} if there is an error.
     */
    public ObveFenError executePendingNotificationFromPush(NotificationMessage message) {
        // Always passes -1 as the result code. Use the Bundle overload to supply one.
        return _messagesController.executePendingMessage(message, -1);
    }

    /**
     * Retrieves a notification message object from the provided bundle.
     * A notification message retrieved this way is still in pending state. To execute the actions
     * provided in this object, use the {@link #executePendingNotificationFromPush(Bundle, int)}
     * function.
     *
     * @param messageBundle The bundle containing information as provided by push notification.
     * @return message A pending notification message.
     */
    public NotificationMessage getPendingNotification(Bundle messageBundle) {
        // Only builds the message. Nothing is executed until one of the
        // executePendingNotificationFromPush overloads is called.
        return _messagesController.getPendingNotificationMessage(messageBundle);
    }


    /**
     * Retrieves a notification message object from the provided map.
     * A notification message retrieved this way is still in pending state. To execute the actions
     * provided in this object, use the {@link #executePendingNotificationFromPush(NotificationMessage)}
     * function.
     *
     * @param messageData The map containing information as provided by push notification.
     * @return A pending notification message.
     */
    public NotificationMessage getPendingNotification(Map<String, String> messageData) {
        return _messagesController.getPendingNotificationMessage(messageData);
    }


    /**
     * Set message data to be bundle extras to be returned in any push notification and received by push broadcast receiver.
     *
     * @param useBundle Flag indicating if extras should be in bundle.
     */
    public void setUseBundleExtrasEnabled(boolean useBundle) {
        setUseBundleExtrasEnabled(useBundle, (Context)null);
    }

    /**
     * Set message data to be bundle extras to be returned in any push notification and received by push broadcast receiver.
     *
     * @param setMapAndBundle Flag indicating if extras should be in bundle instead of map
     * @param context The context to persist this setting with. Leave null for default global context.
     */
    public void setUseBundleExtrasEnabled(boolean setMapAndBundle, Context context) {
        _messagesController.setUseBundleExtrasEnabled(setMapAndBundle, context);
    }

    /**
     * Query set preference for use of bundle data rather than the default map.
     *
     * @return true if bundle extras are enabled
     */
    public boolean isUseBundleExtrasEnabled() {
        return isUseBundleExtrasEnabled((Context) null);
    }

    /**
     * Query set preference for use of bundle data rather than the default map.
     *
     * @param context The context to use when retrieving this setting from. Leave null for default global context.
     * @return true if bundle extras are enabled
     */
    public boolean isUseBundleExtrasEnabled(Context context) {
        return _messagesController.isUseBundleExtrasEnabled(context);
    }


    @Override
    public void onNotificationMessage(final NotificationMessage message) {
        // Called before posting, and only for a delivered message. onFailure does not call it.
        updateUserID();
        // The listener runs later from the handler's queue, not inline in this callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Delivery is dropped silently when no listener is set or get() returns null. The
                // message is not kept for later delivery.
                if (_developerListener != null && _developerListener.get() != null) {
                    // The registered listener must implement MessagesListener, or this cast throws
                    // ClassCastException.
                    final MessagesListener listener = (MessagesListener) _developerListener.get();
                    // get() is called twice, so its second result is checked again before use.
                    if (listener != null) {
                        listener.onNotificationMessage(message);
                    }
                }
            }
        });
    }

    /**
     * Errors are posted the same way but do not call updateUserID.
     */
    @Override
    public void onFailure(final ObveFenError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    final MessagesListener listener = (MessagesListener) _developerListener.get();
                    if (listener != null) {
                        listener.onFailure(error);
                    }
                }
            }
        });
    }
}

package com.obvefen.core.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.message.notification.data.NotificationMessage;
import com.obvefen.core.Session;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.message.data.CoreNotificationMessage;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;
import com.obvefen.net.s2s.URLBuilder;

import java.util.Locale;
import java.util.Map;

/**
 * Notification Message Controller handles push notification messages.
 */
public class MessagesController extends BaseController {
    /**
     * List of callbacks
     */
    public interface FromMessagesController extends CallbackFromController {
        void onNotificationMessage(NotificationMessage message);
    }

    /**
     * This enum has no constants; the request hooks at the bottom only log.
     */
    public enum MESSAGES_KINDS implements RequestProcessor.KINDS {
        ;
    }

    private static final String TAG = "ObveFen.MessageCtrlr";
    /**
     * @param notify callback receiving controller events
     */
    public MessagesController(CallbackFromController notify) {
        super(notify);
    }

    public void setPushNotificationEnabled(boolean enabled, Context context) {
        Session.getSession().setPushNotificationEnabled(enabled, context);
    }

    public boolean isPushNotificationEnabled(Context context) {
        return Session.getSession().isPushNotificationEnabled(context);
    }
    /**
     * Execute a pending message from push, if available.  The pending message will be executed based
     * on the action type and action url included in the MessageBundle.
     *
     * @param messageBundle ObveFen notification message Bundle to be executed.
     * @param requestCode When performing ACTIVITY, requestCode allows you to receive data back from the Activity by using Activity.setResult.
     * @return error if the message could not be executed, otherwise null
     */
    public ObveFenError executePendingMessageFromPush(Bundle messageBundle, int requestCode) {
        // A null bundle, or one without ObveFen data, yields a null message, which
        // executePendingMessage reports as an error.
        NotificationMessage message = getPendingNotificationMessage(messageBundle);
        return executePendingMessage(message, requestCode);
    }

    /**
     * Retrieve a ObveFen NotificationMessage from the message Bundle included with push notification.
     *
     * @param messageData ObveFen notification message Bundle.
     * @return NotificationMessage message retrieved. Null if no pending message.
     */
    public NotificationMessage getPendingNotificationMessage(Bundle messageData) {
        NotificationMessage message = null;
        if (messageData != null) {
            String messageBundleString = messageData.getString("com.obvefen.messagedata");
            if (messageBundleString != null) {
                Gson gson = new Gson();
                @SuppressWarnings("unchecked")
                Map<String, Object> data = gson.fromJson(messageBundleString, Map.class);
                message = CoreNotificationMessage.make(data);
                // The data key is removed only once a message was made, so a payload that fails to
                // build stays in the bundle.
                if (message != null) {
                    //Remove ObveFen message related keys from bundle to ensure
                    //public methods only provide client provided bundle data
                    messageData.remove("com.obvefen.messagedata");
                }
            }
        }
        return message;
    }

    /**
     * This method returns a notification message object.
     *
     * @param messageData a dictionary of data object.
     * @return NotificationMessage
     */
    public NotificationMessage getPendingNotificationMessage(Map<String, String> messageData) {
        // Unlike the Bundle overload, every entry is copied into a fresh Bundle and handed to
        // CoreNotificationMessage as a whole. A null map only logs and returns null.
        CoreNotificationMessage message = null;
        if (messageData != null) {
            final Bundle bundleMessage = new Bundle();
            for (Map.Entry<String, String> entry : messageData.entrySet()) {
                bundleMessage.putString(entry.getKey(), entry.getValue());
            }

            message = new CoreNotificationMessage(bundleMessage);
        } else {
            Log.e(TAG, "Message is null! RemoteMessage data is null!");
        }
        return message;
    }

    /**
     * Execute a pending message.  The pending message will be executed based
     * on the action type and action url included in the NotificationMessage.
     *
     * @param messageData Message to be executed.
     * @param requestCode When performing ACTIVITY, requestCode allows you to receive data back from the Activity by using Activity.setResult.
     * @return error if the message could not be executed, otherwise null
     */
    public ObveFenError executePendingMessage(NotificationMessage messageData, int requestCode) {
        // The listener is resolved once up front and cast, so any registered listener must
        // implement FromMessagesController.
        FromMessagesController callback = (_managerListener != null && _managerListener.get() != null ? (FromMessagesController) _managerListener.get() : null);
        NotificationMessage message = messageData;
        ObveFenError error = null;
        if (message == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Message is null! Can't execute message.");
            }
            // A null message is reported as a ServerError, and the callback is not called.
            error = new ObveFenError(ObveFenError.Type.ServerError, ObveFenError.nullMessage);
            return error;
        } else {
            NotificationMessage.ActionType actionType = message.getActionType();
            String actionURL = message.getActionURL();
            // Both action type and URL are required. If either is missing, an error is returned
            // and the callback is not called.
            if (actionType == null || actionURL == null) {
                String details = String.format(
                        Locale.US, "Message action type or url is null! Type: %s, URL: %s. Can't execute message.",
                        actionType, actionURL);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, details);
                }
                error = new ObveFenError(ObveFenError.Type.ServerError, ObveFenError.missingMessageActionOrURL, details);
                return error;
            }
            switch (actionType) {
                // The message is cleared once the portal is presented, so the callback below
                // receives null for a handled message.
                case FULL_SCREEN: {
                    ObveFen.getInstance().presentActivity(ObveFen.ActivityType.PORTAL, actionURL, requestCode);
                    message = null;
                    break;
                }
                case EXTERNAL_LINK: {
                    // Any URL beginning with "http", including "https", passes. The link opens
                    // only when there is a visible activity; otherwise the message is kept and
                    // passed to the callback.
                    if (actionURL.startsWith("http") || actionURL.startsWith("https")) {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionURL));
                        if (Session.getSession().getVisibleActivity() != null) {
                            Session.getSession().getVisibleActivity().startActivity(mIntent);
                            message = null;
                        }
                    }
                    break;
                }
                // Other action types are not acted on here; the message goes to the callback
                // unchanged.
                default: {
                    break;
                }
            }
            // The callback gets null when the message was handled here, and the message itself
            // otherwise. The returned error is null on both paths.
            if (callback != null) {
                callback.onNotificationMessage(message);
            }
        }
        return error;
    }

    /** Persists whether to use bundle extras or ObveFen's generated message ID to
     *  track push notifications.
     *
     *  @param enabled true to use bundle extras.
     *  @param ctx Context provides access to preferences and Session related features if needed.
     */
    public void setUseBundleExtrasEnabled(boolean enabled, Context ctx) {
        // A null ctx falls back to the session's application context; the value is lost with only
        // a log if that is null too.
        final Context context = (ctx != null) ? ctx : Session.getSession().getApplicationContext();
        if (context == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Missing context! Unable to persist push notification bundle switch.");
            }
        } else {
            // The file and key names must match those in isUseBundleExtrasEnabled.
            SharedPreferences prefs =
                    context.getSharedPreferences(
                            "com.obvefen.push.notification",
                            Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("com.obvefen.push.notification.bundle.enabled", enabled);
                // apply writes asynchronously, so the call returns before the value reaches disk.
                editor.apply();
            }
        }
    }

    /** Check to see if Use Bundle Extras is enabled.
     *
     * @param ctx Context provides access to preferences and Session related features if needed.
     */
    public boolean isUseBundleExtrasEnabled(Context ctx) {
        final Context context = (ctx != null) ? ctx : Session.getSession().getApplicationContext();
        boolean isEnabled = false;
        if (context == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Missing context! Unable to get push notification bundle switch.");
            }
        } else {
            // If the stored key holds a non-boolean, getBoolean throws ClassCastException and
            // false is returned.
            try {
                SharedPreferences prefs =
                        context.getSharedPreferences(
                        "com.obvefen.push.notification",
                        Context.MODE_PRIVATE);
                // Returns false when the switch was never set.
                isEnabled = prefs.getBoolean("com.obvefen.push.notification.bundle.enabled", false);
            } catch (ClassCastException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, String.format("Exception get push notification bundle status: " + e));
                }
            }

        }
        return isEnabled;
    }

    /**
     * @see BaseController#baseURL(URLBuilder, Map)
     */
    @Override
    public void baseURL(URLBuilder url, Map mappings) {
        // This controller sends no requests, so these hooks only log.
        Log.e(TAG, "BaseController.baseURL is not implemented.");
    }

    /**
     * @see BaseController#onComplete(RequestProcessor.KINDS, HttpRequest, HttpResponse)
     */
    @Override
    public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
        Log.e(TAG, "BaseController.onComplete is not implemented.");

    }

    /**
     * @see BaseController#onRequestFailed(ObveFenError)
     */
    @Override
    public void onRequestFailed(ObveFenError error) {
        Log.e(TAG, "BaseController.onRequestFailed is not implemented.");
    }
}

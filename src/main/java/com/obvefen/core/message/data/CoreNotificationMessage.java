/*
 * Builds a notification message from either an Android Bundle or a raw Map, reading title, body,
 * actions, action type, icon and image URLs, and up to three tracking-URL lists. Building the
 * message also tracks it: received tracking URLs, and in-app ones only while ActivitiesManager
 * reports the app in the foreground, go to Session.trackMessage at once. Open-tracking URLs are
 * only stored, except in the non-server Map path, which tracks them immediately. The Map
 * constructor removes each key it reads and exposes what remains as extras. getJsonString
 * serialises the fields with Gson.
 */
package com.obvefen.core.message.data;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.obvefen.api.message.notification.data.NotificationMessage;
import com.obvefen.core.ActivitiesManager;
import com.obvefen.core.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class CoreNotificationMessage implements NotificationMessage {

    private static final String TAG = "ObveFen.CoreNM";

    /**
     * These keys are shared by the Bundle constructor and the server Map path; the non-server Map
     * path uses its own camelCase keys for most of these fields.
     */
    @SuppressWarnings("WeakerAccess")
    protected static final String MESSAGE_TYPE = "type";
    @SuppressWarnings("WeakerAccess")
    protected static final String MESSAGE_TITLE = "title";
    @SuppressWarnings("WeakerAccess")
    protected static final String MESSAGE_SUBTITLE = "subtitle";
    @SuppressWarnings("WeakerAccess")
    protected static final String MESSAGE_BODY = "body";
    @SuppressWarnings("WeakerAccess")
    protected static final String MESSAGE_ICON_URL = "icon_url";
    @SuppressWarnings("WeakerAccess")
    protected static final String MESSAGE_IMAGE_URL = "image_url";
    @SuppressWarnings("WeakerAccess")
    protected static final String MESSAGE_ACTION = "action";
    @SuppressWarnings("WeakerAccess")
    protected static final String MESSAGE_ACTION_TYPE = "action_type";
    @SuppressWarnings("WeakerAccess")
    protected static final String MESSAGE_ACTION_URL = "url";
    @SuppressWarnings("WeakerAccess")
    protected static final String MESSAGE_DATA = "data";
    /**
     * All three construction paths read the secondary action under this same key.
     */
    @SuppressWarnings("WeakerAccess")
    protected static final String PUSH_ACTION1 = "secondaryAction";
    @SuppressWarnings("WeakerAccess")
    protected static final String PUSH_RECEIVED_TRACKING_URLS = "push_received_tracking_urls";
    @SuppressWarnings("WeakerAccess")
    protected static final String PUSH_IN_APP_TRACKING_URLS = "push_in_app_tracking_urls";
    @SuppressWarnings("WeakerAccess")
    protected static final String PUSH_TAPPED_TRACKING_URLS = "push_open_tracking_urls";


    private String title;
    /**
     * Gson writes this field as subtitle; every other field is written under its own Java name.
     */
    @SerializedName(MESSAGE_SUBTITLE)
    private String subTitle;
    private String body;
    private String action;
    private String secondaryAction;
    private NotificationMessage.ActionType actionType;
    private String actionURL;
    private String iconURL;
    private String imageURL;
    /**
     * Parsed with createTrackingURLs. Each stays null when its source value is absent or has no
     * brackets, and inAppTrackingURLs also stays null while the app is in the background.
     */
    private String[] receivedTrackingURLs;
    private String[] inAppTrackingURLs;
    private String[] openTrackingURLs;

    /**
     * Null for Bundle-built messages. For Map-built ones it is an unmodifiable view of the
     * caller's map after the known keys were removed, so later changes to that map still show
     * through.
     */
    private final Map extras;

    /**
     * A null bundle leaves every field null, including actionType, since convertStringToActionType
     * is never reached.
     */
    public CoreNotificationMessage(Bundle bundle) {
        if (bundle != null) {
            title = bundle.getString(MESSAGE_TITLE);
            subTitle = bundle.getString(MESSAGE_SUBTITLE);
            body = bundle.getString(MESSAGE_BODY);
            action = bundle.getString(MESSAGE_ACTION);
            secondaryAction = bundle.getString(PUSH_ACTION1);
            actionType = convertStringToActionType(bundle.getString(MESSAGE_ACTION_TYPE));
            actionURL = bundle.getString(MESSAGE_ACTION_URL);
            iconURL = bundle.getString(MESSAGE_ICON_URL);
            imageURL = bundle.getString(MESSAGE_IMAGE_URL);
            receivedTrackingURLs = createTrackingURLs(bundle.getString(PUSH_RECEIVED_TRACKING_URLS));
            if (receivedTrackingURLs != null) {
                Session.getSession().trackMessage(receivedTrackingURLs);
            }
            // In-app URLs are parsed and tracked only in the foreground, so a message built in the
            // background never tracks or stores them.
            if (!ActivitiesManager.isAppInBackground()) {
                inAppTrackingURLs = createTrackingURLs(bundle.getString(PUSH_IN_APP_TRACKING_URLS));
                if (inAppTrackingURLs != null) {
                    Session.getSession().trackMessage(inAppTrackingURLs);
                }
            }

            // Open-tracking URLs are kept but not tracked here.
            openTrackingURLs = createTrackingURLs(bundle.getString(PUSH_TAPPED_TRACKING_URLS));
        }

        extras = null;
    }

    /**
     * Uses the non-server key set; a null map gives null instead of the NullPointerException the
     * constructor would throw on raw.remove.
     */
    public static NotificationMessage make(Map raw) {
        return raw == null ? null : new CoreNotificationMessage(raw, false);
    }

    /**
     * @param raw - this is used to divulge all the expected parameters of the notification message
     */
    public CoreNotificationMessage(Map raw, boolean isFromServer) {
        // raw must be non-null. Each remove both reads a value and keeps that key out of extras.
        title = (String) raw.remove(MESSAGE_TITLE);
        subTitle = (String) raw.remove(MESSAGE_SUBTITLE);
        body = (String) raw.remove(MESSAGE_BODY);
        action = (String) raw.remove(MESSAGE_ACTION);

        // Server-style maps use the same snake_case keys and bracketed tracking strings as a
        // Bundle.
        if (isFromServer) {
            secondaryAction = (String) raw.remove(PUSH_ACTION1);
            actionType = convertStringToActionType((String) raw.remove(MESSAGE_ACTION_TYPE));
            actionURL = (String) raw.remove(MESSAGE_ACTION_URL);
            iconURL = (String) raw.remove(MESSAGE_ICON_URL);
            imageURL = (String) raw.remove(MESSAGE_IMAGE_URL);
            receivedTrackingURLs = createTrackingURLs((String) raw.remove(PUSH_RECEIVED_TRACKING_URLS));
            if (receivedTrackingURLs != null) {
                Session.getSession().trackMessage(receivedTrackingURLs);
            }
            if (!ActivitiesManager.isAppInBackground()) {
                // When the app is in the background this key is never removed, so the in-app
                // tracking string stays in extras.
                inAppTrackingURLs = createTrackingURLs((String) raw.remove(PUSH_IN_APP_TRACKING_URLS));
                if (inAppTrackingURLs != null) {
                    Session.getSession().trackMessage(inAppTrackingURLs);
                }
            }
            openTrackingURLs = createTrackingURLs((String) raw.remove(PUSH_TAPPED_TRACKING_URLS));
        } else {
            // Non-server maps use camelCase keys matching the field names, and they carry no
            // received or in-app tracking lists.
            secondaryAction = (String) raw.remove(PUSH_ACTION1);
            actionType = convertStringToActionType((String) raw.remove("actionType"));
            actionURL = (String) raw.remove("actionURL");
            iconURL = (String) raw.remove("iconURL");
            imageURL = (String) raw.remove("imageURL");
            // The value must be an ArrayList of strings; another List type fails the cast with
            // ClassCastException. In this path open-tracking URLs are tracked as soon as the
            // message is built.
            ArrayList<String> openTrackingList = (ArrayList<String>) raw.remove("openTrackingURLs");
            if (openTrackingList != null) {
                openTrackingURLs = openTrackingList.toArray(new String[openTrackingList.size()]);
                Session.getSession().trackMessage(openTrackingURLs);
            }
        }
        extras = Collections.unmodifiableMap(raw);
    }

    /**
     * Creates and returns an array containing the pulled out strings from the tracking urls
     *
     * @param trackingString the bundle string that contains all tracking urls
     * @return an array containing the pulled out strings from the tracking urls
     */
    private String[] createTrackingURLs(String trackingString) {
        String[] ss = null;
        String excapedJSONArray;
        if (trackingString != null && !trackingString.isEmpty()) {

            final int indexOfOpenBracket = trackingString.indexOf("[");
            final int indexOfLastBracket = trackingString.lastIndexOf("]");

            // Without both brackets the result stays null, which callers treat as nothing to
            // track.
            if (indexOfOpenBracket != -1 && indexOfLastBracket != -1) {
                excapedJSONArray = trackingString.substring(indexOfOpenBracket + 1, indexOfLastBracket);
                excapedJSONArray = excapedJSONArray.replace("\"", "").replace("\\", "");
                ss = excapedJSONArray.split(",");
            }
        }
        return ss;
    }

    /**
     * Converts the given actionTypeString into the ActionType enum type.
     *
     * @param actionTypeString the action type in string format
     * @return an {@link ActionType} equivalent
     */
    protected ActionType convertStringToActionType(String actionTypeString) {

        // open_ad is mapped to FULL_SCREEN as well.
        ActionType convertedActionType;
        // Matching ignores case. landing_page and open_app map to OPEN_APP. Null or unrecognised
        // input gives UNKNOWN, never null.
        if (actionTypeString != null) {

            if (actionTypeString.toLowerCase().equals("deep_link")) {
                convertedActionType = ActionType.DEEP_LINK;
            } else if (actionTypeString.toLowerCase().equals("external_link")) {
                convertedActionType = ActionType.EXTERNAL_LINK;
            } else if (actionTypeString.toLowerCase().equals("landing_page")
                    || actionTypeString.toLowerCase().equals("open_app")) {
                convertedActionType = ActionType.OPEN_APP;
            } else if (actionTypeString.toLowerCase().equals("full_screen")
                    || actionTypeString.toLowerCase().equals("open_ad")) {
                convertedActionType = ActionType.FULL_SCREEN;
            } else {
                convertedActionType = ActionType.UNKNOWN;
            }
        } else {
            convertedActionType = ActionType.UNKNOWN;
        }

        return convertedActionType;
    }

    /* (non-Javadoc)
     * @see com.obvefen.api.message.notification.data.NotificationMessage#getJsonString()
     */
    @Override
    public String getJsonString() {
        // A new Gson instance serialises the instance fields but not the static keys, and leaves
        // null fields out. extras appears as a nested object and actionType as its enum name. The
        // camelCase keys read by the non-server Map path match these field names, and subTitle is
        // written as subtitle, which that path also reads.
        return new Gson().toJson(this);
    }

    /* (non-Javadoc)
     * @see com.obvefen.api.message.notification.data.NotificationMessage#getTitle()
     */
    @Override
    public String getTitle() {
        return title;
    }

    /* (non-Javadoc)
     * @see com.obvefen.api.message.notification.data.NotificationMessage#getSubTitle()
     */
    @Override
    public String getSubTitle() {
        return subTitle;
    }

    /* (non-Javadoc)
     * @see com.obvefen.api.message.notification.data.NotificationMessage#getBody()
     */
    @Override
    public String getBody() {
        return body;
    }

    /* (non-Javadoc)
     * @see com.obvefen.api.message.notification.data.NotificationMessage#getAction()
     */
    @Override
    public String getAction() {
        return action;
    }

    /* (non-Javadoc)
     * @see com.obvefen.api.message.notification.data.NotificationMessage#getSecondaryAction()
     */
    @Override
    public String getSecondaryAction() {
        return secondaryAction;
    }

    /* (non-Javadoc)
     * @see com.obvefen.api.message.notification.data.NotificationMessage#getActionURL()
     */
    @Override
    public String getActionURL() {
        return actionURL;
    }

    /* (non-Javadoc)
     * @see com.obvefen.api.message.notification.data.NotificationMessage#getIconURL()
     */
    @Override
    public String getIconURL() {
        return iconURL;
    }

    /* (non-Javadoc)
     * @see com.obvefen.api.message.notification.data.NotificationMessage#getImageURL()
     */
    @Override
    public String getImageURL() {
        return imageURL;
    }

    /* (non-Javadoc)
     * @see com.obvefen.api.message.notification.data.NotificationMessage#getActionType()
     */
    @Override
    public ActionType getActionType() {
        // Null only for a message built from a null Bundle; the other paths always set at least
        // UNKNOWN.
        return actionType;
    }

}

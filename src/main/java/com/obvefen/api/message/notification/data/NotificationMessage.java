package com.obvefen.api.message.notification.data;

/**
 * Represents data parsed from a push notification.
 */
public interface NotificationMessage {

    /**
     * Constants used for a notification action type.
     */
    public enum ActionType {
        /**
         * UNKNOWN is the only value here that names no concrete action.
         */
        OPEN_APP,
        DEEP_LINK,
        FULL_SCREEN,
        EXTERNAL_LINK,
        UNKNOWN
    }

    /**
     * Extras key under which the notification services store getJsonString() in the intent
     * attached to the notification.
     */
    public static final String OBVEFEN_MESSAGE_DATA_KEY = "com.obvefen.messagedata";

    /**
     * Get the title of the notification.
     *
     * @return The title of the notification.
     */
    public String getTitle();

    /**
     * Get the SubTitle of the notification.
     *
     * @return the SubTitle of the notification.
     */
    public String getSubTitle();

    /**
     * Get the body of the notification.
     *
     * @return The body of the notification.
     */
    public String getBody();

    /**
     * Get the image URL of the picture in notification.
     *
     * @return A URL string for the notification image.
     */
    public String getImageURL();

    /**
     * Get the icon URL of the notification.
     *
     * @return a URL string for the notification icon.
     */
    public String getIconURL();

    /**
     * Get the action type of the notification.
     *
     * @return a {@link ActionType} object associated with this notification
     */
    public ActionType getActionType();

    /**
     * Get the action of the notification.
     *
     * @return action value associated with ActionType
     */
    public String getAction();

    /**
     * Get the URL that associated with this notification.
     *
     * @return the action url
     */
    public String getActionURL();

    /**
     * Get the secondary action of the notification.
     *
     * @return a secondary action string for this notification.
     */
    public String getSecondaryAction();

    /**
     * Get the Json String format of the notification.
     *
     * @return a Json string for this notification.
     */
    public String getJsonString();
}

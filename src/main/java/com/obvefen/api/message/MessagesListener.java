package com.obvefen.api.message;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.message.notification.data.NotificationMessage;
import com.obvefen.core.base.BaseManager;

/**
 * The standard interface for messages interactions.
 */
public interface MessagesListener extends BaseManager.CallbackFromManager {

    /**
     * Notifies the listener that it has received a new notification message.
     *
     * @param message A {@link NotificationMessage}
     */
    void onNotificationMessage(final NotificationMessage message);

    /**
     * Notifies the listener that it has received a error while
     * attempting to perform interactions with the notification system.
     *
     * @param error The current {@link ObveFenError}.
     */
    void onFailure(final ObveFenError error);
}

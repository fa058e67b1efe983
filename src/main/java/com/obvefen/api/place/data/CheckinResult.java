package com.obvefen.api.place.data;

import com.obvefen.api.message.notification.data.NotificationMessage;

/**
 * Exposes properties of the result of a merchant checkin call.
 */
public interface CheckinResult {
    /**
     * Try Again: The date the user will be able to checkin at this merchant again.
     */
    public String getCanCheckinAgainAt();

    /**
     * 0 – continue normal processing
     * 1 – stop processing (already checked in; not allowed to checkin again)
     * 2 – stop processing (blocked by region)
     * 3 – stop processing (blocked by moderator)
     * 4 – stop processing (limit hit, cannot earn any more points)
     * -1 – stop processing (error occurred)
     */
    public String getState();

    /**
     * Identifier to reference checkin.
     */
    public String getID();

    /**
     * Notification message associated with this checkin.
     */
    public NotificationMessage getMessage();
}

/*
 * Wraps the raw map of an event-posted reply, adding parsed notifications, user and deltas to the
 * base response fields. The base constructor runs first and strips available_points from the map.
 * Then notifications and user are built through their make factories, and deltas is kept as the
 * raw map.
 */
package com.obvefen.core.events.data.response;

import com.obvefen.api.common.data.notification.Notification;
import com.obvefen.api.events.data.EventPostedResponse;
import com.obvefen.core.Util;
import com.obvefen.core.common.data.notification.CoreNotification;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class CoreEventPostedResponse extends CoreEventsResponse implements EventPostedResponse {

    private List<Notification> notifications;
    private final EventPostedResponse.User user;
    private final Map deltas;

    public static EventPostedResponse make(Map raw) {
        // A null input gives a null response instead of throwing in the constructor.
        return (raw == null ? null : new CoreEventPostedResponse(raw));
    }

    public CoreEventPostedResponse(Map raw) {
        super(raw);
        this.notifications = CoreNotification.makeList((List) raw.get("notifications"));
        this.user = CoreUser.make((Map) raw.get("user"));
        this.deltas = (Map) raw.get("deltas");
    }

    @Override
    public List<Notification> getNotifications() {
        return this.notifications;
    }

    @Override
    public Map getDeltas(){return this.deltas;}


    @Override
    public EventPostedResponse.User getUser() {
        return this.user;
    }

    public static class CoreUser implements EventPostedResponse.User {

        private final int availablePoints;
        private final String tier;

        public static CoreUser make(Map raw) {
            return (raw == null ? null : new CoreUser(raw));
        }

        public CoreUser(Map raw){
            // Uses remove, so the nested user map loses these keys, and that map is still
            // reachable through the parent response's extras.
            this.availablePoints = Util.intValue(raw.remove("available_points"),0);
            this.tier = (String) raw.remove("tier");
        }

        @Override
        public int getAvailablePoints() {
            return this.availablePoints;
        }

        @Override
        public String getTier() {
            return this.tier;
        }
    }

}

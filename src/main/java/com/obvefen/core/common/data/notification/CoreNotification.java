/*
 * Turns a decoded JSON map into a read-only notification. The constructor removes each known key
 * from the map it is given. It turns a nested map under "data" into an action and keeps the
 * leftover keys as extras. makeList applies this to each element of a list. Because keys are
 * removed, the caller's map is changed and becomes the extras map itself.
 */
package com.obvefen.core.common.data.notification;

import com.obvefen.api.common.data.notification.Notification;
import com.obvefen.core.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CoreNotification implements Notification {

    private final String id;
    private final String type;
    private final String campaignID;
    private final String behaviorName;
    private final Action action;
    /**
     * Set only when "data" is not a map. At most one of data and action is non-null, and both are
     * null when "data" is absent or null.
     */
    private final Object data;
    private final Map<String,Object> extras;

    /**
     * After construction raw holds only unknown keys, and that same instance is stored as extras.
     * For example, {"id":..,"type":"x","color":"red"} leaves extras as {"color":"red"}.
     */
    public CoreNotification(Map raw) {
        id = Util.makeID(raw.remove("id"));
        type = (String) raw.remove("type");
        campaignID = Util.makeID(raw.remove("campaign_id"));
        behaviorName = (String) raw.remove("behavior_name");
        Object rawData = raw.remove("data");
        if (rawData instanceof Map) {
            action = CoreAction.make((Map) rawData);
            data = null;
        } else {
            data = rawData;
            action = null;
        }
        extras = raw;
    }

    /**
     * Each element must be a Map or the cast throws. A null element yields a null entry in the
     * result rather than being skipped.
     */
    public static List<Notification> makeList(List raw) {
        List<Notification> out = new ArrayList<>();
        for (Object object : raw) {
            Map map = (Map) object;
            Notification notification = CoreNotification.make(map);
            out.add(notification);
        }
        return out;
    }
    private static Notification make(Map raw) {
        return raw == null ? null : new CoreNotification(raw);
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getCampaignID() {
        return campaignID;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public Action getAction() {
        return action;
    }

    @Override
    public String getBehaviorName() {
        return behaviorName;
    }

    @Override
    public Map<String, Object> getExtras() {
        return extras;
    }

    /**
     * Built from the nested "data" map. It removes its four keys from that map, and any other keys
     * there are not kept.
     */
    private static class CoreAction implements Action {
        private final String actionType;
        private final String url;
        private final String message;
        private final Object payload;

        public CoreAction(Map raw) {
            actionType = (String) raw.remove("action_type");
            url = (String) raw.remove("url");
            message = (String) raw.remove("message");
            payload = raw.remove("payload");
        }

        public static Action make(Map raw) {
            return raw == null ? null : new CoreAction(raw);
        }

        @Override
        public String getActionType() {
            return actionType;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public Object getPayload() {
            return payload;
        }
    }
}

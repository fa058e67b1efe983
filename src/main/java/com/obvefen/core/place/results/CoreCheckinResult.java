package com.obvefen.core.place.results;

import com.obvefen.api.message.notification.data.NotificationMessage;
import com.obvefen.api.place.data.CheckinResult;
import com.obvefen.core.Util;
import com.obvefen.core.message.data.CoreNotificationMessage;
import com.obvefen.core.place.data.CheckinEvent;

import java.util.Collections;
import java.util.Map;

/**
 * Representation of the Checkin Results
 */
public class CoreCheckinResult implements CheckinResult {
    // data members
    private CheckinEvent check_in;
    private User user;
    private NotificationMessage message;
    private final Map extras;

    /**
     * Constructs CoreCheckinResult instances from map of values.
     *
     * @param raw map of values
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CoreCheckinResult(Map raw) {

        // The nested maps are read with get, so they stay in extras, while their constructors
        // remove the keys they read from them.
        check_in = CheckinEvent.make((Map) raw.get("check_in"));
        user = User.make((Map) raw.get("user"));
        message = CoreNotificationMessage.make((Map)raw.get("notification"));

        // This is an unmodifiable view of raw itself, including check_in, user and notification.
        extras = Collections.unmodifiableMap(raw);
    }

    /** {@inheritDoc} */
    @Override
    public String getID() {
        // Returns null when the response had no check_in map; getState and getCanCheckinAgainAt
        // follow the same rule.
        return check_in != null ? check_in.getID() : null;
    }

    /** {@inheritDoc} */
    @Override
    public String getState() {
        return check_in != null ? check_in.getState() : null;
    }

    /** {@inheritDoc} */
    @Override
    public String getCanCheckinAgainAt() {
        return check_in != null ? check_in.getCanCheckinAgainAt() : null;
    }

    /** {@inheritDoc} */
    @Override
    public NotificationMessage getMessage(){
        return message;
    }

    public User getUser(){
        return user;
    }

    /**
     * User data returned with a check-in.
     */
    public static class User {
        private String id;
        private int available_points;
        private int test_points;

        /**
         * Constructs User instances from map of values.
         *
         * @param raw map of values
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public User(Map raw) {
            // Removes its keys from the nested user map; missing point counts fall back to 0.
            id = Util.makeID(raw.remove("id"));
            available_points = Util.intValue(raw.remove("available_points"), 0);
            test_points = Util.intValue(raw.remove("test_points"), 0);
        }

        static User make(Map raw) {
            return raw == null ? null : new User(raw);
        }

        public String getId(){
            return id;
        }

        public int getAvailablePoints(){
            return available_points;
        }

        public int getTestPoints(){
            return test_points;
        }

    }

    /**
     * Internal usage for checking creation of instance.
     * @param raw Raw representation.
     * @return CoreCheckinResult object instance, if success, otherwise null.
     */
    public static CoreCheckinResult make(Map raw)
    {
        // A null map gives null instead of a result with every field empty.
        return raw == null ? null : new CoreCheckinResult(raw);
    }

}

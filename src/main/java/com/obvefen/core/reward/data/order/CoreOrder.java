/*
 * Builds a read-only order from a raw map by removing each known key into a final field and
 * keeping the leftover keys as an unmodifiable view. The nested "user" and "shipping_address" maps
 * are turned into a user and an address through their make factories. The status text is mapped
 * onto the order status enum each time getStatus is called.
 */
package com.obvefen.core.reward.data.order;

import com.obvefen.api.reward.data.order.Address;
import com.obvefen.api.reward.data.order.Order;
import com.obvefen.core.Util;

import java.util.Collections;
import java.util.Map;

public class CoreOrder implements Order {
    private final String id;
    private final String user_id;
    private final String offer_id;
    private final int quantity;
    private final int points;
    private final String status;
    private final String created_at;
    private final String name;
    private final String logo;
    private final String description;
    private final Map<String, Object> data;
    private final User user;
    private final Address shipping_address;
    /**
     * Unmodifiable view over the caller's map after the known keys are removed, so it shows any
     * later changes to that map.
     */
    private final Map extras;

    public CoreOrder(Map raw) {
        // The id fields pass through Util.makeID, and the counts pass through Util.intValue with 0
        // given as the default.
        this.id = Util.makeID(raw.remove("id"));
        this.user_id = Util.makeID(raw.remove("user_id"));
        this.offer_id = Util.makeID(raw.remove("offer_id"));
        this.quantity = Util.intValue(raw.remove("quantity"), 0);
        this.points = Util.intValue(raw.remove("points"), 0);
        this.status = (String) raw.remove("status");
        this.created_at = (String) raw.remove("created_at");
        this.name = (String) raw.remove("name");
        this.logo = (String) raw.remove("logo");
        this.description = (String) raw.remove("description");
        this.data = (Map<String, Object>) raw.remove("data");
        // The nested maps go to the nested factories, which remove their own keys from those maps;
        // a missing entry gives a null user or address.
        this.user = CoreUser.make((Map) raw.get("user"));
        this.shipping_address = CoreAddress.make((Map) raw.get("shipping_address"));

        this.extras = Collections.unmodifiableMap(raw);
    }

    public static Order make(Map raw) {
        return (raw == null) ? null : new CoreOrder(raw);
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    /**
     * getCreatedTime and getCreatedAt both return the same created_at text.
     */
    @Override
    public String getCreatedTime() {
        return this.created_at;
    }

    @Override
    public String getUserID() {
        return user_id;
    }

    @Override
    public String getOfferID() {
        return offer_id;
    }

    @Override
    public int getQuantity() {
        return quantity;
    }

    @Override
    public int getPoints() {
        return points;
    }

    @Override
    public OrderStatus getStatus() {
        return convertStringToOrderStatusType(status);
    }

    @Override
    public String getCreatedAt() {
        return created_at;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLogoURL() {
        return logo;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public Address getShippingAddress() {
        return shipping_address;
    }

    /**
     * Starts from UNKNOWN and replaces it only on an exact match, so null, an unlisted value or a
     * different case such as "Approved" stays UNKNOWN. The text "pending_approval" maps to
     * PENDING. Because the method is protected, subclasses can override the mapping.
     */
    protected OrderStatus convertStringToOrderStatusType(String orderTypeString) {
        OrderStatus status = OrderStatus.UNKNOWN;
        if (orderTypeString != null) {
            switch (orderTypeString) {
                case "approved":
                    status = OrderStatus.APPROVED;
                    break;
                case "rejected":
                    status = OrderStatus.REJECTED;
                    break;
                case "redemption_error":
                    status = OrderStatus.REDEMPTION_ERROR;
                    break;
                case "pending_approval":
                    status = OrderStatus.PENDING;
                    break;
            }
        }
        return status;
    }

    /**
     * The user who placed the order, built from the nested "user" map; its id goes through
     * Util.makeID, and both point counts are passed 0 as the default.
     */
    public static class CoreUser implements User {
        private String id;
        private int available_points;
        private int test_points;

        public CoreUser(Map raw) {
            this.id = Util.makeID(raw.remove("id"));
            this.available_points = Util.intValue(raw.remove("available_points"), 0);
            this.test_points = Util.intValue(raw.remove("test_points"), 0);
        }

        public static User make(Map raw) {
            return (raw == null) ? null : new CoreUser(raw);
        }

        @Override
        public String getID() {
            return this.id;
        }

        @Override
        public int getAvailablePoints() {
            return this.available_points;
        }

        @Override
        public int getTestPoints() {
            return this.test_points;
        }
    }

}

package com.obvefen.api.reward.data.order;

import java.util.Map;

/**
 * Interface that defines order data obtained from server.
 *
 * Order instances are returned from {@link com.obvefen.api.reward.RewardsManager}.
 */
public interface Order {

    /**
     * Definition of statuses which tells what stage this order is in.
     */
    enum OrderStatus {
        /**
         * Constant order sets ordinal(). If a status is persisted or sent elsewhere, store name()
         * so that adding or reordering constants cannot change stored values.
         */
        APPROVED,
        REJECTED,
        PENDING,
        REDEMPTION_ERROR,
        /**
         * Code that switches on getStatus() should handle every constant, including UNKNOWN and
         * REDEMPTION_ERROR. Otherwise those orders fall through to no branch and show no status.
         */
        UNKNOWN
    }

    /**
     * Return unique string that corresponds to order on server.
     * @return String containing unique order ID
     */
    String getID();

    /**
     * Retrieves points used for this order.
     * @return Points used for this order
     */
    int getPoints();

    /**
     * Returns timestamp when order was created.
     * @return String containing order creation date
     */
    String getCreatedAt();

    /**
     * Retrieves current status of the order.
     * @return One of {@link OrderStatus} values
     */
    OrderStatus getStatus();

    /**
     * Returns how much user wanted to order.
     * @return Number of ordered products
     */
    int getQuantity();

    /**
     * Returns the shipping address submitted with the order.
     *
     * @return {@link Address} instance
     */
    Address getShippingAddress();

    /**
     * Map containing information for orders
     * @return Map instance containing attached data in variable-value pairs
     */
    Map<String, Object> getData();

    /**
     * Returns created time of the order.
     * @return String value containing date
     */
    String getCreatedTime();

    /**
     * Returns name of order.
     * @return String containing order name
     */
    String getName();

    /**
     * Returns description of order.
     * @return String containing order description
     */
    String getDescription();

    /**
     * Return offer ID associated with current order.
     * @return String containing offer ID
     */
    String getOfferID();

    /**
     * Returns user instance related to the order.
     *
     * @return User instance related to current order
     * @see User
     */
    User getUser();

    /**
     * Retrieves ID of user who created this order.
     * @return String containing user ID
     */
    String getUserID();

    /**
     * Retrieves logo for this order.
     * @return URL String where image file can be retrieved
     */
    String getLogoURL();

    /**
     * User instance for associating user to order.
     */
    public interface User {

        /**
         * Returns user's ID on server
         * @return String containing user ID on server
         * @see Order#getUser()
         */
        String getID();

        /**
         * Returns user's available points.
         *
         * @return Available point count
         * @see #getTestPoints()
         */
        int getAvailablePoints();

        /**
         * Returns current test point amount on given user.
         *
         * @return Test point count
         * @see #getAvailablePoints()
         */
        int getTestPoints();
    }
}

package com.obvefen.api.reward.data.order;

/**
 * Interface defining data that is required for placing an order.
 *
 * This type of object is constructed by calling
 * {@link com.obvefen.api.reward.RewardsManager#orderRequestBuilder(String, int)} factory method.
 *
 * @see #getOrderID()
 */
@SuppressWarnings("unused")
public interface OrderRequest {

    /**
     * Returns ID of the order request.
     *
     * @see com.obvefen.api.reward.RewardsManager#orderRequestBuilder(String, int)
     * @return ID string
     */
    String getOrderID();

    /**
     * Obtained from RewardsManager.orderRequestBuilder(offerID, quantity), which fixes offer and
     * quantity. The setters here return the builder for chaining.
     */
    interface Builder {

        /**
         * Complete order request instance
         */
        OrderRequest build();

        /**
         * Sets challenge ID got from
         * {@link com.obvefen.api.reward.RewardsManager#answerSkillQuestion(String, String, String)}
         * @param id ID String
         * @return this
         * @see com.obvefen.api.reward.RewardsManager#answerSkillQuestion(String, String, String)
         */
        Builder challengeID(String id);

        /**
         * Sets email address for the order.
         *
         * @param email User's email address
         * @return this
         */
        Builder email(String email);

        /**
         * Sets the IP address string sent with the order.
         */
        Builder ip(String ip);

        /**
         * Build the Address with RewardsManager.addressBuilder() before passing it here.
         */
        Builder address(Address addr);
    }
}

/*
 * Assembles an order request through a builder. The builder's constructor requires the order id
 * and quantity, while email, ip, address and challenge id are optional setters that each return
 * the builder. Building copies the values into a private immutable order record.
 */
package com.obvefen.core.reward.data.order;

import com.obvefen.api.reward.data.order.Address;
import com.obvefen.api.reward.data.order.OrderRequest;
import com.obvefen.api.reward.data.skill.SkillChallenge;
import com.obvefen.core.reward.data.skill.CoreSkillChallenge;

public class CoreOrderRequest implements OrderRequest {

    /**
     * Immutable snapshot of the builder's values at build time; later builder calls do not affect
     * it.
     */
    private static class Order {
        private final String email;
        private final String ip;
        private final int quantity;
        private final String order_id;
        private final Address shipping_address;
        private final SkillChallenge challenge;

        public Order(CoreOrderRequest.Builder builder) {
            this.quantity = builder._quantity;
            this.order_id = builder._orderID;
            this.ip = builder._ip;
            this.shipping_address = builder._address;
            // A challenge object is made only when a challenge id was set, so a request without
            // one carries a null challenge.
            if (builder._challengeID != null)
                this.challenge = new CoreSkillChallenge(builder._challengeID);
            else
                this.challenge = null;
            this.email = builder._email;
        }
    }

    private final Order order;

    public CoreOrderRequest(CoreOrderRequest.Builder builder) {
        this.order = new CoreOrderRequest.Order(builder);
    }

    @Override
    public String getOrderID() {
        return order.order_id;
    }

    public static class Builder implements OrderRequest.Builder {
        private final String _orderID;
        private final int _quantity;
        private Address _address;
        private String _ip;
        private String _challengeID;
        private String _email;

        /**
         * Id and quantity are fixed here and cannot be changed by the setters; quantity is stored
         * as given, with no range check.
         */
        public Builder(String id, int quantity) {
            this._orderID = id;
            this._quantity = quantity;
        }

        /**
         * Each call creates a new request, so one builder can produce several requests from its
         * current values.
         */
        @Override
        public OrderRequest build() {
            return new CoreOrderRequest(this);
        }

        @Override
        public OrderRequest.Builder email(String email) {
            this._email = email;

            return this;
        }

        @Override
        public OrderRequest.Builder ip(String ip) {
            this._ip = ip;

            return this;
        }


        @Override
        public OrderRequest.Builder address(Address address) {
            this._address = address;

            return this;
        }

        @Override
        public OrderRequest.Builder challengeID(String challengeID) {
            this._challengeID = challengeID;

            return this;
        }
    }
}

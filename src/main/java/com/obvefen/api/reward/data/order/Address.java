package com.obvefen.api.reward.data.order;

/**
 * Interface for address instances which are used through API.
 * If there is need for providing {@link Address} instance for {@link OrderRequest} creation,
 * then {@link com.obvefen.api.reward.data.order.Address.Builder} is provided.
 */
@SuppressWarnings("unused")
public interface Address {

    /**
     * Obtained from RewardsManager.addressBuilder(). Each setter returns the builder for chaining,
     * and build() produces the Address.
     */
    interface Builder {

        Address build();

        Builder addressee(String value);

        Builder street1(String value);

        Builder street2(String value);

        Builder city(String value);

        Builder state_province(String value);

        Builder country(String value);

        Builder postal_code(String value);
    }
}

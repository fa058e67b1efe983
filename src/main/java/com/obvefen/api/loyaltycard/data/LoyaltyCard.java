/*
 * Getter-only card record that LoyaltyCardsManager caches and passes to listeners.
 */
package com.obvefen.api.loyaltycard.data;

public interface LoyaltyCard {

    String getID();
    String getCardNumber();
    Retailer getRetailer();
    boolean isLinked();
}

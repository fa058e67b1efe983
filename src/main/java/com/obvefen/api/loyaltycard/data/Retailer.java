/*
 * Getter-only retailer record; its ID is what linkLoyaltyCard takes as retailerID.
 */
package com.obvefen.api.loyaltycard.data;

public interface Retailer {

    String getId();
    String getName();
    String getCard();
    String getImageURL();
    String getIconURL();
    boolean isLinked();
}

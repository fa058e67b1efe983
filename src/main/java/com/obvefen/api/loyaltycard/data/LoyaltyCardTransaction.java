/*
 * Getter-only record of one fetched card transaction; dates and times come back as strings.
 */
package com.obvefen.api.loyaltycard.data;

public interface LoyaltyCardTransaction {

    String getID();
    String getName();
    String getDescription();
    String getDate();
    String getCreatedTime();
    String getUpdatedTime();

    double getPrice();
    int getPoints();
    int getQuantity();
}

/*
 * Read-only view of a built purchase item whose getters pair one for one with the setters of
 * PurchaseEventItemBuilder. Quantity is an int, every amount is a double, and the remaining
 * fields, time included, are strings.
 */
package com.obvefen.api.events.data.events.purchase;

import com.obvefen.api.events.data.events.base.EventItem;

/**
 * One purchase: what was bought, for how much, where.
 */
public interface PurchaseEventItem extends EventItem {

    String getName();

    int getQuantity();

    String getDescription();

    double getPriceAmount();

    double getOverridePriceAmount();

    String getCurrency();

    String getChannel();

    String getSubChannel();

    String getStore();

    String getPostalCode();

    String getCountry();

    String getTransactionID();

    String getTransactionType();

    String getReloadType();

    double getReloadAmount();

    double getSubtotalAmount();

    double getAmount();

    String getTime();

    String getParentName();
}

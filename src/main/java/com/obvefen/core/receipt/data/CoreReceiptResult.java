package com.obvefen.core.receipt.data;

import com.obvefen.api.receipt.data.ReceiptResult;
import com.obvefen.core.Util;

import java.util.Locale;
import java.util.Map;

/**
 * One line item within a receipt's results.
 */
public class CoreReceiptResult implements ReceiptResult {

    /**
     * Removes its keys from the map, so the caller's map is modified.
     */
    public CoreReceiptResult(Map data) {
        id = Util.makeID(data.remove("id"));
        description = (String) data.remove("description");
        name = (String) data.remove("name");
        price = Util.doubleValue(data.remove("price"), 0);
        quantity = Util.intValue(data.remove("quantity"), 0);
        point = Util.intValue(data.remove("point"), 0);
    }

    private String id;
    private String description;
    private String name;
    private double price;
    private int quantity;
    private int point;

    /**
     * Gets the ID of the receipt item result
     *
     * @return The result ID
     */
    @Override
    public String getID() {
        return id;
    }

    /**
     * Gets the description of the receipt item result
     *
     * @return The description
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Gets the name of the receipt item result
     *
     * @return The name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Gets the price of the receipt item
     *
     * @return The price
     */
    @Override
    public double getPrice() {
        return price;
    }

    /**
     * Gets the quantity of this receipt item
     *
     * @return The quantity
     */
    @Override
    public int getQuantity() {
        return quantity;
    }

    /**
     * Gets the points awarded for this receipt item result
     *
     * @return The point value
     */
    @Override
    public int getPoint() {
        return point;
    }

    @Override
    public String toString() {
        // For example, id "7", name "Milk", price 2.5, qty 2, pts 10 gives "7 - Name: Milk, Price:
        // 2.50, Qty: 2, Pts: 10". Locale.US keeps the decimal point a dot.
        return String.format(Locale.US,
                             "%s - Name: %s, Price: %.2f, Qty: %d, Pts: %d",
                             id, name, price, quantity, point);
    }

    /**
     * A null map gives null instead of throwing.
     */
    public static ReceiptResult make(Map data) {
        return (data == null) ? null : new CoreReceiptResult(data);
    }

}

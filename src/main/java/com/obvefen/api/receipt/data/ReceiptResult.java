package com.obvefen.api.receipt.data;

/**
 * Individual receipt result object (associated with a receipt object).
 */
public interface ReceiptResult {
    /**
     * Name of individual receipt result.
     */
    public String getName();

    /**
     * Description of individual receipt result.
     */
    public String getDescription();

    /**
     * Individual receipt result's base points.
     */
    public int getPoint();

    /**
     * Price associated with individual receipt result.
     */
    public double getPrice();

    /**
     * Quantity of individual receipt result.
     */
    public int getQuantity();

    /**
     * ID of receipt result.
     */
    public String getID();

    /**
     * String representation of the receipt result.
     */
    @Override
    public String toString();
}

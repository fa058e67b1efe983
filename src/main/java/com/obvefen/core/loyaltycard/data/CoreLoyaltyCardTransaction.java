package com.obvefen.core.loyaltycard.data;

import com.obvefen.api.loyaltycard.data.LoyaltyCardTransaction;
import com.obvefen.core.Util;

import java.util.Collections;
import java.util.Map;

/**
 * CoreLoyaltyCardTransaction is the main LoyaltyCardTransaction API data object.
 */
public class CoreLoyaltyCardTransaction implements LoyaltyCardTransaction {
	private final String id;
	private final String name;
	private final String description;
	private final double price;
	private final int quantity;
	private final String transaction_datetime;
	private final int points;
	private final String created_at;
	private final String updated_at;
	@SuppressWarnings("rawtypes")
	private final Map extras;

	/**
	 * @param data Map
	 */
	public CoreLoyaltyCardTransaction(@SuppressWarnings("rawtypes") Map data) {
		// Each known key is removed from the caller's map as it is read, so extras ends up holding
		// only the keys not consumed here.
		id = Util.makeID(data.remove("id"));
		name = (String) data.remove("name");
		description = (String) data.remove("description");
		// "price" must be present and a Double. Unboxing a missing value throws
		// NullPointerException, and any other number type throws ClassCastException.
		price = (Double) data.remove("price");
		// Util.intValue is given 0 as the fallback for "quantity", and likewise for "points"
		// below.
		quantity = Util.intValue(data.remove("quantity"), 0);
		// The date strings are kept exactly as the server sent them; nothing here parses them.
		transaction_datetime = (String) data.remove("transaction_datetime");
		points = Util.intValue(data.remove("points"),0);
			created_at = (String) data.remove("created_at");
			updated_at = (String) data.remove("updated_at");

		// This is a read-only view of the caller's map, not a copy.
		extras = Collections.unmodifiableMap(data);
	}

	/**
	 * Make an CoreLoyaltyCardTransaction or return null if data is null
	 *
	 * @param data Map
	 * @return CoreLoyaltyCardTransaction or null if data is null
	 */
	public static LoyaltyCardTransaction make(Map data) {
		// A null map gives a null transaction, not an exception.
		return (data == null) ? null : new CoreLoyaltyCardTransaction(data);
	}


/**
	 * get unique ID for this transaction
     *
     * @return unique ID for this transaction
     */
	@Override
	public String getID() {
		return id;
	}


	/**
	 * get date for this transaction, as received from the server
     *
     * @return Date for this transaction
     */
	@Override
	public String getDate() {
		return transaction_datetime;
	}

	/**
	 * get description for this transaction
	 *  @return Description for this transaction
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * get number of points for this transaction
     *
     * @return number of points for this transaction
     */
	@Override
	public int getPoints() {
		return points;
	}

	/**
	 * get quantity for this transaction
	 *
	 * @return quantity for this transaction
	 */
	@Override
	public int getQuantity() {
		return quantity;
	}

	/**
	 * get price for this transaction
	 * @return price for this transaction
	 */
	@Override
	public double getPrice() {
		return price;
	}

	/**
	 * get name of item
	 * @return name of item
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * get createdTime for this transaction
	 */
	@Override
	public String getCreatedTime() {
		return created_at;
	}

	/**
	 * get updatedTime for this transaction
	 */
	@Override
	public String getUpdatedTime() {
		return updated_at;
	}
}

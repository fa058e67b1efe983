package com.obvefen.core.loyaltycard.data;

import com.obvefen.api.loyaltycard.data.LoyaltyCard;
import com.obvefen.api.loyaltycard.data.Retailer;
import com.obvefen.core.Util;

import java.util.Collections;
import java.util.Map;

/**
 * CoreLoyaltyCard is the main LoyaltyCard object API data object.
 */
public class CoreLoyaltyCard implements LoyaltyCard {
	/**
	 * Fields are filled from the server map in the constructor; known keys are removed from that
	 * map and the rest is kept in extras.
	 */
	private String      id;
	private String      card_number;
	private Retailer    retailer;
	@SuppressWarnings("rawtypes")
	private final Map extras;

	/**
	 *
	 * @param data Map
	 */
	public CoreLoyaltyCard(@SuppressWarnings("rawtypes") Map data) {
		// The constructor changes the caller's map: each known key is removed as it is read.
		id = Util.makeID(data.remove("id"));
		card_number = Util.makeID(data.remove("card_number"));

		// "retailer" is read with get, not remove, so the same nested map also stays in extras.
		// CoreRetailer strips its own keys from it, and make gives null when it is absent.
		retailer = CoreRetailer.make((Map) data.get("retailer"));

		// This is a read-only view of the caller's map, not a copy.
		extras = Collections.unmodifiableMap(data);
	}

	/**
	 * get unique ID for this card
	 *
	 * @return unique ID for this card
	 */
	@Override
	public String getID() {
		return id;
	}

	/**
	 * get unique card number for this card
	 *
	 * @return unique card number for this card
	 */
	@Override
	public String getCardNumber() {
		return card_number;
	}

	/**
	 * get Retailer who issued this card
	 *
	 * @return Retailer who issued this card
	 */
	@Override
	public Retailer getRetailer() {
		return retailer;
	}

	/**
	 * Is the card already linked to a user for this session
	 *
	 * @return true if already linked
	 */
	@Override
    public boolean isLinked() {
		return retailer != null && retailer.isLinked();
	}

	/**
	 * Make an CoreLoyaltyCard or return null if the data is null
	 *
	 * @param data Map
	 * @return CoreLoyaltyCard or null if data is null
	 */
	public static CoreLoyaltyCard make(Map data) {
		return (data == null) ? null : new CoreLoyaltyCard(data);
	}
}

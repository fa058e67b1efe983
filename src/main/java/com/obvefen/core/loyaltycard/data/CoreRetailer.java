package com.obvefen.core.loyaltycard.data;

import com.obvefen.api.loyaltycard.data.Retailer;
import com.obvefen.core.Util;

import java.util.Collections;
import java.util.Map;

/**
 * CoreRetailer is the main Retailer API data object.
 */
public class CoreRetailer implements Retailer {
	private String id;
	private String name;
	private String card;
	private String icon;
	private String image;
	private boolean linked;
	@SuppressWarnings("rawtypes")
	private final Map extras;

	/**
	 * @param data Map
	 */
	@SuppressWarnings("unchecked")
	public CoreRetailer(@SuppressWarnings("rawtypes") Map data) {
		// Known keys are removed from the map as they are read. When called from CoreLoyaltyCard,
		// this strips the same nested map that the card keeps in its extras.
		id = Util.makeID(data.remove("id"));
		name = (String) data.remove("name");
		card = (String) data.remove("card");
		icon = (String) data.remove("icon");
		image = (String) data.remove("image");
		// "linked" must be present and a Boolean. Unboxing a missing value throws
		// NullPointerException, so no retailer can be built without it.
		linked = (Boolean) data.remove("linked");
		// This is a read-only view of what is left in the caller's map, not a copy.
		extras = Collections.unmodifiableMap(data);
	}

	/**
	 * @see com.obvefen.api.loyaltycard.data.Retailer#getId()
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * @see com.obvefen.api.loyaltycard.data.Retailer#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @see com.obvefen.api.loyaltycard.data.Retailer#getCard()
	 */
	@Override
	public String getCard() {
		return card;
	}

	/**
	 * @see com.obvefen.api.loyaltycard.data.Retailer#getIconURL()
	 */
	@Override
	public String getIconURL() {
		return icon;
	}

	/**
	 * @see com.obvefen.api.loyaltycard.data.Retailer#getImageURL()
	 */
	@Override
	public String getImageURL() {
		return image;
	}

	/**
	 * @see com.obvefen.api.loyaltycard.data.Retailer#isLinked()
	 */
	@Override
	public boolean isLinked() {
		return linked;
	}

	/**
	 * Make an CoreRetailer or return null if the data is null
	 *
	 * @param data Map
	 * @return CoreRetailer or null if data is null
	 */
	public static CoreRetailer make(@SuppressWarnings("rawtypes") Map data) {
		// A null map gives a null retailer.
		return (data == null) ? null : new CoreRetailer(data);
	}
}

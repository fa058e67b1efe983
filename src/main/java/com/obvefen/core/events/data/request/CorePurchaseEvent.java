/*
 * Creates purchase events from a PurchaseEventBuilder, marked with the PurchaseEvent type. It also
 * creates purchase items whose typed getters read fields out of the attribute map inherited from
 * CoreEventItem. Numeric fields go through Util with a fallback value, while text fields are cast
 * straight from the map.
 */
package com.obvefen.core.events.data.request;

import com.obvefen.api.events.EventsManager;
import com.obvefen.api.events.data.builders.purchase.PurchaseEventBuilder;
import com.obvefen.api.events.data.builders.purchase.PurchaseEventItemBuilder;
import com.obvefen.api.events.data.events.purchase.PurchaseEvent;
import com.obvefen.api.events.data.events.purchase.PurchaseEventItem;
import com.obvefen.core.Util;

import java.util.Map;

public class CorePurchaseEvent extends CoreEvent implements PurchaseEvent {

    public CorePurchaseEvent(PurchaseEventBuilder builder) {
        super(builder);
        // Replaces the BaseEvent type set by the parent, so the inherited getType reports
        // PurchaseEvent.
        _type = EventsManager.EventType.PurchaseEvent;
    }

    public static class CorePurchaseEventItem extends CoreEventItem implements PurchaseEventItem {

        public CorePurchaseEventItem(PurchaseEventItemBuilder builder) {
            super(builder);
        }

        @Override
        public Map toMap(){
            // Serialization matches the base item: the timestamp plus every attribute, so purchase
            // fields appear under their raw keys such as qty or price_amount.
            return super.toMap();
        }

        @Override
        public String getName() {
            // An absent key gives null, and a value under this key that is not a String fails the
            // cast with ClassCastException.
            return (String) additional.get("name");
        }

        @Override
        public int getQuantity() {
            // Uses 1 as the fallback quantity, unlike the amount getters below, whose fallback is
            // 0.0.
            return Util.intValue(additional.get("qty"), 1);
        }

        @Override
        public String getDescription() {
            return (String) additional.get("description");
        }

        @Override
        public double getPriceAmount() {
            // Passes 0.0 as the fallback to Util.doubleValue, so when the fallback is used a
            // callers cannot tell it apart from a real price of zero.
            return Util.doubleValue(additional.get("price_amount"), 0.0);
        }

        @Override
        public double getOverridePriceAmount() {
            // This is a separate key from price_amount, and the getter does not combine the two,
            // so choosing between them is left to the caller.
            return Util.doubleValue(additional.get("override_price_amount"), 0.0);
        }

        @Override
        public String getCurrency() {
            return (String) additional.get("currency");
        }

        @Override
        public String getChannel() {
            return (String) additional.get("channel");
        }

        @Override
        public String getSubChannel() {
            return (String) additional.get("sub_channel");
        }

        @Override
        public String getStore() {
            return (String) additional.get("store");
        }

        @Override
        public String getPostalCode() {
            return (String) additional.get("postal_code");
        }

        @Override
        public String getCountry() {
            return (String) additional.get("country");
        }

        @Override
        public String getTransactionID() {
            return (String) additional.get("transaction_id");
        }

        @Override
        public String getTransactionType() {
            return (String) additional.get("transaction_type");
        }

        @Override
        public String getReloadType() {
            return (String) additional.get("reload_type");
        }

        @Override
        public double getReloadAmount() {
            return Util.doubleValue(additional.get("reload_amount"), 0.0);
        }

        @Override
        public double getSubtotalAmount() {
            return Util.doubleValue(additional.get("subtotal_amount"), 0.0);
        }

        @Override
        public double getAmount() {
            return Util.doubleValue(additional.get("amount"), 0.0);
        }

        @Override
        public String getTime() {
            // The time is returned as the stored string; no parsing happens here.
            return (String) additional.get("time");
        }

        @Override
        public String getParentName() {
            return (String) additional.get("parent_name");
        }
    }
}

/*
 * Builds a purchase event with one item through the public builders and checks both the serialized
 * item list and the typed item the event keeps.
 */
package com.obvefen.core.events.data.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvefen.api.events.data.builders.purchase.PurchaseEventBuilder;
import com.obvefen.api.events.data.builders.purchase.PurchaseEventItemBuilder;
import com.obvefen.api.events.data.events.purchase.PurchaseEvent;
import com.obvefen.api.events.data.events.purchase.PurchaseEventItem;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class CoreEventTest {

    @Test
    public void purchaseItemsCarryTheirKeysBesideTheTimestamp() {
        final PurchaseEvent event = new PurchaseEventBuilder("purchase").campaignID("501")
                .addItemBuilder(new PurchaseEventItemBuilder().name("mango").quantity(2).priceAmount(3.5).postalCode("10001"))
                .build();
        // Each item becomes a map under its wire keys, such as qty and postal_code, with a Long
        // timestamp added beside them.
        final List<Map> items = event.makeItemsList();
        assertEquals(1, items.size());
        assertEquals("mango", items.get(0).get("name"));
        // The expected 2 is boxed to Integer, so the quantity must be stored as an Integer and not
        // as a double.
        assertEquals(2, items.get(0).get("qty"));
        assertEquals("10001", items.get(0).get("postal_code"));
        assertTrue(items.get(0).get("timestamp") instanceof Long);
        // The campaign ID set on the builder is kept under the key campaignID.
        assertEquals("501", event.keepAround().get("campaignID"));
        final PurchaseEventItem item = (PurchaseEventItem) event.getItems().get(0);
        assertEquals(3.5, item.getPriceAmount(), 0);
        assertEquals(2, item.getQuantity());
    }
}

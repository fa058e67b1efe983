/*
 * Parses an orders response that carries either a single "order" map or an "orders" list, removing
 * whichever it finds and building the orders through CoreOrder.make.
 */
package com.obvefen.core.reward.data.order;

import com.obvefen.api.reward.data.order.Order;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CoreOrderResponse {
    public List<Order> orders;
    public Order order;

    public CoreOrderResponse(Map raw) {
        // When both keys are present, only "order" is read. For a single-order response getOrders
        // returns an empty list, and for a list response getOrder returns null.
        if (raw.containsKey("order")) {
            this.order = CoreOrder.make((Map) raw.remove("order"));
        } else if (raw.containsKey("orders")) {
            this.orders = new LinkedList<>();
            for (Map o : (List<Map>) raw.remove("orders"))
                this.orders.add(CoreOrder.make(o));
        }
    }

    public List<Order> getOrders() {
        return (this.orders != null) ? new ArrayList<>(this.orders) : new ArrayList<Order>();
    }

    public Order getOrder() {
        return this.order;
    }

    public static CoreOrderResponse make(Map raw) {
        return (raw == null) ? null : new CoreOrderResponse(raw);
    }
}

package com.obvefen.api.events.data.events.purchase;

import com.obvefen.api.events.data.events.base.Event;

/**
 * An event of something the user bought.
 */
public interface PurchaseEvent extends Event {
}

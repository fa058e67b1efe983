/*
 * Builds a purchase event. The name goes to EventBuilder, and build hands this builder to
 * CorePurchaseEvent, which reads what was set on it.
 */
package com.obvefen.api.events.data.builders.purchase;

import com.obvefen.api.events.data.builders.base.EventBuilder;
import com.obvefen.api.events.data.events.purchase.PurchaseEvent;
import com.obvefen.core.events.data.request.CorePurchaseEvent;

public class PurchaseEventBuilder extends EventBuilder<PurchaseEventBuilder>
{
  public PurchaseEventBuilder(String eventName)
  {
    super(eventName);
  }

  public PurchaseEvent build()
  {
    return new CorePurchaseEvent(this);
  }
}

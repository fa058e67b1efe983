/*
 * Collects one purchase item's fields through chained calls into the inherited _attributes map.
 * build then passes the builder to CorePurchaseEventItem, which reads them. Setters may be called
 * in any order. Calling one twice keeps the last value, since put replaces by key. A field that is
 * never set is absent from the map rather than stored as a default.
 */
package com.obvefen.api.events.data.builders.purchase;

import com.obvefen.api.events.data.builders.base.EventItemBuilder;
import com.obvefen.api.events.data.events.base.EventItem;
import com.obvefen.core.events.data.request.CorePurchaseEvent;

/**
 * Builds one purchase item; each setter stores its value under the key the purchase item reads.
 */
public class PurchaseEventItemBuilder extends EventItemBuilder<PurchaseEventItemBuilder> {

  public PurchaseEventItemBuilder()
  {
    super();
  }

  /**
   * The caller picks the result type, and the cast is unchecked. If the variable receiving the
   * result has a type that CorePurchaseEventItem does not implement, a ClassCastException is
   * thrown at that assignment, not here.
   */
  public <S extends EventItem> S build()
  {
    return (S)new CorePurchaseEvent.CorePurchaseEventItem(this);
  }

  public PurchaseEventItemBuilder name(String name)
  {
    _attributes.put("name", name);
    return this;
  }

  /**
   * Stored as a boxed Integer under "qty", not "quantity".
   */
  public PurchaseEventItemBuilder quantity(int quantity)
  {
    _attributes.put("qty", quantity);
    return this;
  }

  public PurchaseEventItemBuilder description(String description)
  {
    _attributes.put("description", description);
    return this;
  }

  /**
   * Amounts are stored as boxed Doubles, so priceAmount(5) stores 5.0.
   */
  public PurchaseEventItemBuilder priceAmount(double priceAmount)
  {
    _attributes.put("price_amount", priceAmount);
    return this;
  }

  /**
   * Stored under its own key beside price_amount; this builder never replaces one amount with the
   * other.
   */
  public PurchaseEventItemBuilder overridePriceAmount(double overridePriceAmount)
  {
    _attributes.put("override_price_amount", overridePriceAmount);
    return this;
  }

  public PurchaseEventItemBuilder currency(String currency)
  {
    _attributes.put("currency", currency);
    return this;
  }

  public PurchaseEventItemBuilder channel(String channel)
  {
    _attributes.put("channel", channel);
    return this;
  }

  public PurchaseEventItemBuilder subChannel(String subChannel)
  {
    _attributes.put("sub_channel", subChannel);
    return this;
  }

  public PurchaseEventItemBuilder store(String store)
  {
    _attributes.put("store", store);
    return this;
  }

  public PurchaseEventItemBuilder postalCode(String postalCode)
  {
    _attributes.put("postal_code", postalCode);
    return this;
  }

  public PurchaseEventItemBuilder country(String country)
  {
    _attributes.put("country", country);
    return this;
  }

  /**
   * Keys are snake case, so transactionID is stored under "transaction_id" and reloadAmount under
   * "reload_amount".
   */
  public PurchaseEventItemBuilder transactionID(String transactionID)
  {
    _attributes.put("transaction_id", transactionID);
    return this;
  }

  public PurchaseEventItemBuilder transactionType(String transactionType)
  {
    _attributes.put("transaction_type", transactionType);
    return this;
  }

  public PurchaseEventItemBuilder reloadType(String reloadType)
  {
    _attributes.put("reload_type", reloadType);
    return this;
  }

  public PurchaseEventItemBuilder reloadAmount(double reloadAmount)
  {
    _attributes.put("reload_amount", reloadAmount);
    return this;
  }

  public PurchaseEventItemBuilder subtotalAmount(double subtotalAmount)
  {
    _attributes.put("subtotal_amount", subtotalAmount);
    return this;
  }

  public PurchaseEventItemBuilder amount(double amount)
  {
    _attributes.put("amount", amount);
    return this;
  }

  /**
   * The time is kept as whatever string the caller gives; this builder neither parses nor checks
   * it.
   */
  public PurchaseEventItemBuilder time(String time)
  {
    _attributes.put("time", time);
    return this;
  }

  public PurchaseEventItemBuilder parentName(String parentName)
  {
    _attributes.put("parent_name", parentName);
    return this;
  }
}

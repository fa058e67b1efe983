/*
 * Accumulates named attribute values and a creation timestamp for one event item, which build
 * passes to CoreEvent.CoreEventItem.
 */
package com.obvefen.api.events.data.builders.base;

import com.obvefen.api.events.data.events.base.EventItem;
import com.obvefen.core.events.data.request.CoreEvent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EventItemBuilder<T extends EventItemBuilder> {

  protected Map<String, Object> _attributes;

  private final long _timestamp;

  public EventItemBuilder()
  {
    _attributes = new HashMap<String, Object>();
    // Milliseconds since the epoch, fixed when the builder is constructed.
    _timestamp = new Date().getTime();
  }

  public <S extends EventItem> S build()
  {
    return (S)new CoreEvent.CoreEventItem(this);
  }

  public long getTimestamp()
  {
    return _timestamp;
  }

  /**
   * Returns the raw EventItemBuilder type, not T, so chained calls lose any subclass type.
   */
  public EventItemBuilder setAttribute(String key, Object value)
  {
    _attributes.put(key, value);
    return this;
  }

  protected Object getAttribute(String key)
  {
    return _attributes.get(key);
  }

  public Map<String, Object> getAttributes()
  {
    return _attributes;
  }
}

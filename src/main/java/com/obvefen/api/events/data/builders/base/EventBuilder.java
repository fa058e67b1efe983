/*
 * Collects an event name, an optional campaign ID and permalink, and a list of items, then hands
 * itself to CoreEvent in build. Every setter returns this cast to T, so subclasses that name
 * themselves as T keep their own type while chaining.
 */
package com.obvefen.api.events.data.builders.base;

import com.obvefen.api.events.EventsManager;
import com.obvefen.api.events.data.events.base.Event;
import com.obvefen.api.events.data.events.base.EventItem;
import com.obvefen.core.events.data.request.CoreEvent;

import java.util.ArrayList;
import java.util.List;

public class EventBuilder<T extends EventBuilder>
{
  private final String _eventName;
  /**
   * Always BaseEvent, since the constructor is the only place it is set and it is final.
   */
  private final EventsManager.EventType _eventType;
  private final List<EventItem> _items;
  /**
   * Stays null unless campaignID is called.
   */
  private String _campaignID;
  private String _permalink;

  public EventBuilder(String eventName)
  {
    _eventName = eventName;
    _eventType = EventsManager.EventType.BaseEvent;
    _items = new ArrayList<EventItem>();
  }

  public String getEventName() { return _eventName; }

  public T campaignID(String campaignID)
  {
    _campaignID = campaignID;
    return (T)this;
  }

  public T permalink(String permalink)
  {
    _permalink = permalink;
    return (T)this;
  }

  public String getCampaignID()
  {
    return _campaignID;
  }

  public String getPermalink()
  {
    return _permalink;
  }

  public Event build()
  {
    return new CoreEvent(this);
  }

  public T addItem(EventItem item)
  {
    _items.add(item);
    return (T)this;
  }

  public T addItems(EventItem... items)
  {
    for(EventItem builder : items)
    {
      _items.add(builder);
    }

    return (T)this;
  }

  public T addItems(List<EventItem> items)
  {
    _items.addAll(items);
    return (T)this;
  }

  /**
   * The item is built when added, so the builder itself is not kept.
   */
  public T addItemBuilder(EventItemBuilder builder)
  {
    addItem(builder.<EventItem>build());
    return (T)this;
  }

  public T addItemBuilders(EventItemBuilder... builders)
  {
    for(EventItemBuilder item : builders)
    {
      addItemBuilder(item);
    }

    return (T)this;
  }

  public T addItemBuilders(List<EventItemBuilder> builders)
  {
    for(EventItemBuilder item : builders)
    {
      addItemBuilder(item);
    }

    return (T)this;
  }

  /**
   * Returns the live list, so changes made through it alter what this builder holds.
   */
  public List<EventItem> getItems()
  {
    return _items;
  }
}

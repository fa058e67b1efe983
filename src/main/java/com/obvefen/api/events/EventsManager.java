/*
 * Exposes event posting and behavior progress fetching through one lazily created shared instance
 * that hands each request to an EventsController. Events can be passed ready built, as an
 * EventBuilder, or as a SimpleEventBuilder, and builders are built synchronously before the
 * controller sees them. Results come back through the FromEventController callbacks and are posted
 * through the inherited handler to the registered EventsListener.
 */
package com.obvefen.api.events;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.events.data.EventPostedResponse;
import com.obvefen.api.events.data.ProgressFetchedResponse;
import com.obvefen.api.events.data.builders.base.EventBuilder;
import com.obvefen.api.events.data.builders.base.EventItemBuilder;
import com.obvefen.api.events.data.events.base.Event;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.events.EventsController;

public class EventsManager extends BaseManager implements EventsController.FromEventController {

  private static final String TAG = "ObveFen.Events";

  private static EventsManager instance = null;

  /**
   * The type of Event that we are posting
   */
  public static enum EventType {
    BaseEvent,
    ActivityEvent,
    LocationEvent,
    PurchaseEvent
  }

  public static enum WhenToSend {
    ASAP,
    OnTic,
    Whenever
  }

  private final EventsController _eventsController = new EventsController(this);

  public static EventsManager getInstance() {
    // create new instance if needed
    if(instance == null)
      instance = new EventsManager();

    return instance;
  }

  private EventsManager()

  {
    super();
  }

  public ObveFenError fetchBehaviorProgress()
  {
    return _eventsController.fetchBehaviorProgress();
  }

  /**
   * Overloads without a WhenToSend default to ASAP.
   */
  public ObveFenError postEvent(Event event) {return postEvent(event, WhenToSend.ASAP);}
  public ObveFenError postEvent(EventBuilder<?> builder) {return postEvent(builder.build(), WhenToSend.ASAP);}
  public ObveFenError postEvent(SimpleEventBuilder builder) {return postEvent(builder.build(), WhenToSend.ASAP);}

  public ObveFenError postEvent(Event event, WhenToSend when) {return _eventsController.postEvent(event, when);}
  public ObveFenError postEvent(EventBuilder<?> builder, WhenToSend when) {return _eventsController.postEvent(builder.build(), when);}
  public ObveFenError postEvent(SimpleEventBuilder builder, WhenToSend when) {return _eventsController.postEvent(builder.build(), when);}

  /**
   * Builds a single-item event whose item carries string attributes; the item builder is created
   * with the SimpleEventBuilder, so its timestamp is taken then rather than when build runs.
   */
  public static class SimpleEventBuilder
  {
    private final String _eventName;
    private final EventItemBuilder<EventItemBuilder> _item;

    public SimpleEventBuilder(String event_name)
    {
      _eventName = event_name;
      _item = new EventItemBuilder<EventItemBuilder>();
    }

    public SimpleEventBuilder addAttribute(String key, String value)
    {
      // A repeated key overwrites the earlier value, because the item builder keeps attributes in
      // a HashMap.
      _item.setAttribute(key, value);

      return this;
    }

    public Event build()
    {
      // Each call wraps the same item builder in a new EventBuilder, adding it as the event's only
      // item.
      EventBuilder event = new EventBuilder(_eventName).addItemBuilder(_item);

      return event.build();
    }
  }


  /**
   * The callback from the _eventsController
   */
  @Override
  public void onEventsResult(final ProgressFetchedResponse response) {
    // The listener is invoked later from the handler's queue, not within this callback.
    handler.post(new Runnable() {
      @Override
      public void run() {
        // The result is dropped when no listener is registered or its reference is empty.
        if(_developerListener != null && _developerListener.get() != null)
        {
          ((EventsListener)_developerListener.get()).onProgressFetched(response);
        }
      }
    });
  }

  @Override
  public void onEventPosted(final EventPostedResponse response) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if(_developerListener != null && _developerListener.get() != null)
        {
          ((EventsListener)_developerListener.get()).onEventPosted(response);
        }
      }
    });
  }

  @Override
  public void onFailure(final ObveFenError error) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if(_developerListener != null && _developerListener.get() != null)
        {
          ((EventsListener)_developerListener.get()).onFailure(error);
        }
      }
    });
  }

}

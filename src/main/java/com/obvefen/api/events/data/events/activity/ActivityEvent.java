package com.obvefen.api.events.data.events.activity;

import com.obvefen.api.events.data.events.base.Event;

/**
 * An event of something the user did.
 */
public interface ActivityEvent extends Event {
}

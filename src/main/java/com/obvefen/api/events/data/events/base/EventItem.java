package com.obvefen.api.events.data.events.base;

import java.util.Map;

/**
 * One occurrence of an event: its timestamp and attributes.
 */
public interface EventItem {

    Map toMap();
}

package com.obvefen.net;

/**
 * A request of the former request queue; only IRequestListener and IRequestQueueListener name it.
 */
public class ObveFenRequest {
}

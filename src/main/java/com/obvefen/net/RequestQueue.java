package com.obvefen.net;

/**
 * The former request queue; only IRequestQueueListener names it and its states.
 */
public class RequestQueue {

    public enum RequestQueueNetworkState {
    }

    public enum RequestQueueSendState {
    }
}

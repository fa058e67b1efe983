package com.obvefen.net;

/**
 * Receives notifications from a RequestQueue and answers its two questions: whether to reconnect,
 * and whether a failed request may be re-sent. Every callback passes the calling queue first, so
 * one listener can serve several queues.
 */
public interface IRequestQueueListener
{
    /**
     * Notifies listener that request has been sent.
     *
     * @param requestQueue
     *     the RequestQueue calling the notification.
     * @param request
     *     {@link ObveFenRequest} object describing request that has been sent to server.
     */
    void onRequestQueueRequestSent(
            final RequestQueue requestQueue,
            final ObveFenRequest request
    );

    /**
     * Notifies listener that reply for specified request has been received from server.
     *
     * @param requestQueue
     *     the RequestQueue calling the notification.
     * @param request
     *     {@link ObveFenRequest} request object.
     */
    void onRequestQueueReplyReceived(
            final RequestQueue requestQueue,
            final ObveFenRequest request
    );

    /**
     * Asks listener whether the queue shall attempt to reconnect.
     *
     * @param requestQueue
     *     the RequestQueue calling the notification.
     */
    boolean shouldAttemptReconnect( final RequestQueue requestQueue );

    /**
     * Asks listener whether a request that failed can be re-sent to server.
     *
     * @param requestQueue
     *     the RequestQueue calling the notification.
     * @param request
     *     {@link ObveFenRequest} object representing request that failed.
     */
    boolean shouldRetryRequest(
            final RequestQueue requestQueue,
            final ObveFenRequest request
    );

    /**
     * Called when request queue changes network state.
     *
     * @param requestQueue
     *     the RequestQueue calling the notification.
     * @param networkState
     *     new network state.
     */
    void onQueueTransitionedToNetworkState(
            final RequestQueue requestQueue,
            final RequestQueue.RequestQueueNetworkState networkState
    );

    /**
     * Called when request queue changes queue send state.
     *
     * @param requestQueue
     *     the RequestQueue calling the notification.
     * @param sendState
     *     new queue send state.
     */
    void onQueueTransitionedToQueueState(
            final RequestQueue requestQueue,
            final RequestQueue.RequestQueueSendState sendState
    );
}

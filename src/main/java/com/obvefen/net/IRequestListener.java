package com.obvefen.net;

/**
 * Interface that shall be used to receive updates about request state.
 */
public interface IRequestListener
{
    /**
     * Called when request has been sent to server.
     * @param request {@link ObveFenRequest} - the request object.
     */
    void onRequestSent( final ObveFenRequest request );
    /**
     * Called when reply for a request has been received.
     * @param request {@link ObveFenRequest} - the request object.
     */
    void onReplyReceived( final ObveFenRequest request );
}

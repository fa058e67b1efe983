package com.obvefen.net.http;

/**
 * Interface that shall be used to listen for response.
 */
public interface IHttpResponseListener
{
    /**
     * Indicates when the request has been sent to the server
     */
    void onResponseRequestSent();

    /**
     * Called when a response is received
     * @param response - a valid HTTPResponse object with the data (or errors contained therein)
     */
    void onRequestFinished( HttpResponse response);
}

package com.obvefen.net.http;

import okhttp3.Headers;

/**
 * Sends HTTP requests and reports the outcome to an IHttpResponseListener. Timeout and retry
 * settings passed to sendRequest stay in effect for later requests.
 */
public interface HttpClient
{
    /**
     * HttpClientImpl builds only POST, PUT, GET and DELETE. GENERIC ends in an
     * IllegalStateException there.
     */
    enum Method {POST, GET, DELETE, PUT, GENERIC}

    /**
     * HttpClientImpl splits this across its phases: 15000 ms connect, 7500 ms write and 7500 ms
     * read.
     */
    public static final int DEFAULT_TIMEOUT_INTERVAL_MILLI_SECS = 30000;
    public static final int DEFAULT_RETRY_DELAY_MILLI_SECS = 1000;
    /**
     * Number of attempts. With the default delay, every failed attempt is followed by a 1000 ms
     * wait.
     */
    public static final int DEFAULT_NUMBER_RETRIES = 5;
    /**
     * Matches the status code 0 that HttpClientImpl reports when no reply arrived.
     */
    public static final int REQUEST_FAILED = 0;

    /**
     * Set timeout for new requests in milliseconds.
     *
     * @param timeout timeout for new requests. If set to <= 0, default
     *                timeout will be used.
     */
    public void setRequestTimeout( int timeout );

    /**
     * Set number retries and retry delay for new requests in milliseconds.
     *
     * @param numberRetries number of retries for new requests. If set to <= 0, default
     *                number retries will be used.
     */
    public void setRetry( int numberRetries, int retryDelay );

    /**
     * @return true if network available, false otherwise
     */
    public boolean isNetworkAvailable();

    /**
     * Sends request for specified URL and configures it as defined
     * by other arguments.
     *
     *
     * @param baseURL
     *     Base URL for request.
     * @param method
     *     Request method, one of {@link Method}.
     * @param parameters
     *     Parameters to use
     * @param responseHandler
     *     {@link IHttpResponseListener} to receive notifications about request status and delivered
     *     reply.
     * @param extraHeaders
     *     Additional headers that shall be added to HTTP header.
     * @throws IllegalStateException
     *     If 'responseHandler' is null.
     */
    public void sendRequest(
            final String baseURL,
            final Method method,
            final String parameters,
            final IHttpResponseListener responseHandler,
            final Headers.Builder extraHeaders
    ) throws IllegalStateException;

    /**
     * Sends request for specified URL and configures it as defined
     * by other arguments.
     *
     *
     * @param baseURL
     *     Base URL for request.
     * @param method
     *     Request method, one of {@link Method}.
     * @param parameters
     *     Parameters to use
     * @param responseHandler
     *     {@link IHttpResponseListener} to receive notifications about request status and delivered
     *     reply.
     * @param extraHeaders
     *     Additional headers that shall be added to HTTP header.
     * @param timeout
     *     Timeout for new requests in milliseconds. If set to <= 0, default
     *     timeout will be used.
     * @throws IllegalStateException
     *     If 'responseHandler' is null.
     */
    public void sendRequest(
            final String baseURL,
            final Method method,
            final String parameters,
            final IHttpResponseListener responseHandler,
            final Headers.Builder extraHeaders,
            int timeout
    ) throws IllegalStateException;

    /**
     * Sends request for specified URL and configures it as defined
     * by other arguments.
     *
     *
     * @param baseURL
     *     Base URL for request.
     * @param method
     *     Request method, one of {@link Method}.
     * @param parameters
     *     Parameters to use
     * @param responseHandler
     *     {@link IHttpResponseListener} to receive notifications about request status and delivered
     *     reply.
     * @param extraHeaders
     *     Additional headers that shall be added to HTTP header.
     * @param timeout
     *     Timeout for new requests in milliseconds. If set to <= 0, default
     *     timeout will be used.
     * @param numberRetries
     *     Number retries for new requests. If set to <= 0, default number retries
     *     will be used.
     * @param retryDelay
     *     Retry delay for between retries.
     * @throws IllegalStateException
     *     If 'responseHandler' is null.
     */
    public void sendRequest(
            final String baseURL,
            final Method method,
            final String parameters,
            final IHttpResponseListener responseHandler,
            final Headers.Builder extraHeaders,
            int timeout,
            int numberRetries,
            int retryDelay
    ) throws IllegalStateException;

    /**
     * Fire-and-forget GETs with no listener. A null or empty array does nothing.
     */
    void makeGETRequest( String[] trackingPings );
}

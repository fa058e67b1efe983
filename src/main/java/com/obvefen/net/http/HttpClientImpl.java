/*
 * Runs HTTP requests through an OkHttp client and reports each outcome to an IHttpResponseListener
 * as an HttpResponse. Every sendRequest overload funnels into performRequest, which blocks the
 * calling thread while it does its work. It builds the request, attaches cookies from the WebView
 * cookie store, tries the call up to the configured number of times with a pause after each
 * failure, and stores Set-Cookie values from 2xx replies back into that store. It then notifies
 * the listener. Timeout, retry count, retry delay, the built client and the last response are
 * instance state, so settings passed to one call carry over to later calls on the same object.
 * makeGETRequest instead fires asynchronous GETs whose results are only logged.
 */
package com.obvefen.net.http;

import android.util.Log;
import android.webkit.CookieManager;

import com.obvefen.api.ConnectionReceiver;
import com.obvefen.api.ObveFenError;
import com.obvefen.net.CookieUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Implementation of HttpClient
 */
public class HttpClientImpl implements HttpClient
{
    private static final String TAG = "ObveFen.HttpClient";
    /**
     * The timeout budget is in milliseconds and newClient splits it among the OkHttp timeouts. The
     * setters never leave this value, retries or retryDelay at zero or below: a non-positive
     * argument falls back to the default.
     */
    private int requestTimeout = DEFAULT_TIMEOUT_INTERVAL_MILLI_SECS;
    /**
     * This is the number of attempts, not extra tries after the first. performRequest reads it on
     * every call.
     */
    private int retries = DEFAULT_NUMBER_RETRIES;
    /**
     * This is the pause in milliseconds after each failed attempt. performRequest reads it
     * directly; the built client does not use it.
     */
    private int retryDelay = DEFAULT_RETRY_DELAY_MILLI_SECS;

    /**
     * newClient replaces this whenever a setter changes a stored value. Each attempt reads the
     * field when it starts its call.
     */
    private OkHttpClient client;
    /**
     * This holds the Response from the latest attempt that got a reply. Its body has already been
     * read into a string before it is stored here.
     */
    private Response lastResponse;

    public HttpClientImpl()
    {
        newClient();
    }

    private void newClient()
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The budget is split into half for connecting and a quarter each for writing and reading.
        // For example, the default 30000 ms gives 15000, 7500 and 7500 ms. Integer division
        // truncates, so a 3 ms budget yields 1 ms to connect and 0 ms to write and read, and
        // OkHttp treats 0 as no timeout.
        builder.connectTimeout( requestTimeout / 2, TimeUnit.MILLISECONDS );
        builder.writeTimeout( requestTimeout / 4, TimeUnit.MILLISECONDS );
        builder.readTimeout( requestTimeout / 4, TimeUnit.MILLISECONDS );
        client = builder.build();
    }

    /**
     * Set timeout for new requests in milliseconds.
     *
     * @param timeout timeout for new requests. If set to <= 0, default
     *                timeout will be used.
     */
    @Override
    public void setRequestTimeout( int timeout )
    {
        // The raw argument is compared, not the value it maps to. Passing 0 while the stored value
        // is already the 30000 ms default still counts as a change and rebuilds the client with
        // identical timeouts.
        if( requestTimeout != timeout )
        {
            if( timeout <= 0 ) {
                requestTimeout = DEFAULT_TIMEOUT_INTERVAL_MILLI_SECS;
            }
            else {
                requestTimeout = timeout;
            }
            newClient();
        }
    }

    /**
     * Set number retries and retry delay for new requests in milliseconds.
     *
     * @param numberRetries number of retries for new requests. If set to <= 0, default
     *                      number retries will be used.
     */
    @Override
    public void setRetry( int numberRetries, int retryDelay )
    {
        // A change to either value sets the rebuild flag.
        boolean rebuildClient = false;
        if( numberRetries != retries )
        {
            if( numberRetries <= 0 ) {
                retries = DEFAULT_NUMBER_RETRIES;
            }
            else {
                retries = numberRetries;
            }
            rebuildClient = true;
        }

        if( retryDelay != this.retryDelay )
        {
            rebuildClient = true;
            if( retryDelay <= 0 ) {
                this.retryDelay = DEFAULT_RETRY_DELAY_MILLI_SECS;
            }
            else {
                this.retryDelay = retryDelay;
            }
        }

        if( rebuildClient ) {
            newClient();
        }
    }

    @Override
    public boolean isNetworkAvailable()
    {
        return ConnectionReceiver.isNetworkAvailable();
    }

    @Override
    public void sendRequest(
            final String baseURL,
            final Method method,
            final String parameters,
            final IHttpResponseListener responseHandler,
            final Headers.Builder extraHeaders
    )
            throws IllegalStateException
    {
        performRequest( baseURL, method, parameters, responseHandler, extraHeaders );
    }

    @Override
    public void sendRequest(
            final String baseURL,
            final Method method,
            final String parameters,
            final IHttpResponseListener responseHandler,
            final Headers.Builder extraHeaders,
            int timeout
    )
            throws IllegalStateException
    {
        // The stored timeout is overwritten before sending, so the new value stays in effect for
        // later requests on this object.
        setRequestTimeout( timeout );

        performRequest( baseURL, method, parameters, responseHandler, extraHeaders );
    }

    @Override
    public void sendRequest(
            final String baseURL, final Method method,
            final String parameters,
            final IHttpResponseListener responseHandler,
            final Headers.Builder extraHeaders,
            int timeout,
            int numberRetries,
            int retryDelay
    )
            throws IllegalStateException
    {
        setRequestTimeout( timeout );
        // The retry count and delay also remain in effect after this request.
        setRetry( numberRetries, retryDelay );
        performRequest( baseURL, method, parameters, responseHandler, extraHeaders );
    }

    /**
     * The caller is blocked for every attempt, plus retryDelay after each failure. With defaults,
     * that is up to five attempts of up to 30000 ms of timeouts each, with 1000 ms pauses.
     */
    private void performRequest( final String url,
                                 final Method method,
                                 final String parameters,
                                 final IHttpResponseListener responseHandler,
                                 final Headers.Builder extraHeaders
    )
            throws IllegalStateException
    {
        if( Log.isLoggable( TAG, Log.DEBUG ) ) {
            Log.d( TAG, "Try request for: " + url );
        }

        Request httpRequest = null;
        Exception exceptionFound            = null;
        long contentLength                   = -1;
        int  statusCode                      = REQUEST_FAILED;
        String responseString                = null;
        Response httpResponse                 = null;
        ObveFenError error                  = null;
        Headers responseHeaders = null;
        // This check sits before the try block, so a missing listener throws straight to the
        // caller and neither callback fires.
        if( responseHandler == null )
        {
            throw new IllegalStateException( "IHttpResponseListener required, method is NOOP otherwise" );
        }

        final long startTimeStamp = System.currentTimeMillis();
        if( Log.isLoggable( TAG, Log.DEBUG ) ) {
            Log.d( TAG, "Start request, URL: " + url );
            Log.d( TAG, "------------\n" + method + " params: " + parameters + "------------" );
        }
        // The body type defaults to form encoding. A Content-Type in the caller's extra headers
        // overrides it and is removed from the caller's builder in place, so the type is sent only
        // as the RequestBody's media type.
        String contentType = "application/x-www-form-urlencoded";
        String headerContentType = extraHeaders.get( "Content-Type" );
        if( headerContentType != null ) {
            contentType = headerContentType;
            extraHeaders.removeAll( "Content-Type" );
        }

        try
        {
            Request.Builder requestBuilder = null;

            // POST and PUT send parameters as the body. For GET and DELETE, parameters is ignored.
            if( method == Method.POST ) {
                requestBuilder = new Request.Builder()
                        .url( url );
                requestBuilder
                        .post( RequestBody.create( MediaType.parse( contentType ), parameters ) );
            }
            else if( method == Method.PUT ) {
                requestBuilder = new Request.Builder()
                        .url( url );
                requestBuilder
                        .put( RequestBody.create( MediaType.parse( contentType ), parameters ) );
            }
            else if( method == Method.GET ) {
                requestBuilder = new Request.Builder().url( url ).get();
            }
            else if( method == Method.DELETE ) {
                requestBuilder = new Request.Builder().url( url ).delete();
            }
            else {
                // GENERIC ends here. The IllegalStateException thrown next is not caught below, so
                // it reaches the caller after the finally block has reported statusCode 0 with no
                // error and no exception.
                Log.e( TAG, "Only Post, Put, Get, and Delete are implemented" );
            }

            if( requestBuilder == null ) {
                throw new IllegalStateException( "Request.Builder failed unexpected" );
            }

            // This turns on cookie acceptance in the process-wide WebView CookieManager, the same
            // store that CookieUtils reads and writes.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie( true );

            // headers() replaces everything already on the builder. It must therefore run before
            // the Cookie header is added, or that header would be lost.
            requestBuilder.headers( extraHeaders.build() );
            final String cookieString = CookieUtils.getCookieString( url );
            if( cookieString != null ) {
                if( Log.isLoggable( TAG, Log.DEBUG ) ) {
                    Log.d( TAG, String.format( "Full cookie for api request: %s", cookieString ) );
                }
                requestBuilder.addHeader( "Cookie", cookieString );
            }
            
            // This fires once, before the first network attempt, even for requests that later fail
            // on every attempt.
            responseHandler.onResponseRequestSent();

            // When debug logging is on, this logs a curl equivalent of the request once, not once
            // per retry.
            writeRequest(url, parameters, contentType, exceptionFound);
            IOException caughtIOException = null;

            // The loop counts attempts down from retries, which is always at least 1, so it runs
            // at least once. Each pass clears the previous failure, so only the last attempt
            // decides what happens after the loop. For example, with retries 3, a timeout, then an
            // IOException, then a reply ends the loop with that reply and nothing to rethrow.
            for( int numberRetries = retries; numberRetries > 0; numberRetries-- )
            {
                exceptionFound = null;
                caughtIOException = null;
                try
                {
                    // To build the actual request, the builder needs be non-null.
                    if( requestBuilder != null ) {
                        httpRequest = requestBuilder.build();
                    }
                    // execute blocks until a reply arrives or a timeout fires. Any HTTP status,
                    // including 4xx and 5xx, counts as a reply and ends the loop without another
                    // attempt.
                    httpResponse = client.newCall( httpRequest ).execute();
                    if( httpResponse != null )
                    {
                        lastResponse = httpResponse;
                        statusCode = httpResponse.code();
                        responseHeaders = httpResponse.headers();
                        // string() reads the whole body and closes it, so the body cannot be read
                        // again through lastResponse. contentLength is -1 when the server did not
                        // state a length.
                        responseString = httpResponse.body().string();
                        contentLength = httpResponse.body().contentLength();
                        break;
                    }
                }
                catch( SocketTimeoutException e )
                {
                    // Timeouts are caught separately only to log them. Otherwise they are handled
                    // like any other IOException.
                    statusCode = REQUEST_FAILED;
                    Log.e( TAG, "Connection timed out" );
                    caughtIOException = e;
                    exceptionFound = e;
                }
                catch( IOException e )
                {
                    statusCode = REQUEST_FAILED;
                    caughtIOException = e;
                    exceptionFound = e;
                    // The count logged is the number of attempts before this one. For example,
                    // with retries 5, the first failure logs "Failed after 0 of 5 attempts".
                    Log.e( TAG, "Failed after " + ( retries - numberRetries ) + " of " + retries + " attempts" );
                }
                //noinspection SynchronizationOnLocalVariableOrMethodParameter
                synchronized( this )
                {
                    // This waits retryDelay ms on this object's monitor after every failed
                    // attempt, the last one included. An interrupt only ends the pause early and
                    // is logged; the loop then carries on.
                    try
                    {
                        wait( retryDelay );
                    }
                    catch( InterruptedException e )
                    {
                        Log.i( TAG, "Http Delay interrupted" );
                    }
                }
            }
            //The failure of the last attempt is rethrown once the retries are exhausted.
            if( caughtIOException != null )
            {
                // The outer IOException handler catches this and turns it into a NetworkError for
                // the listener.
                throw caughtIOException;
            }

            //Remember the cookies only on a successful response
            if( httpResponse.isSuccessful() )
            {
                // isSuccessful means a 2xx status. Replies such as 302 or 401 therefore leave the
                // cookie store unchanged.
                List<String> cookies;
                if( responseHeaders != null ) {
                    cookies =responseHeaders.values( "Set-Cookie" );
                }
                else {
                    cookies = new ArrayList<>();
                }
                if( Log.isLoggable( TAG, Log.DEBUG ) ) {
                    // Debug output is limited to Set-Cookie lines containing one of the marker
                    // strings. The break keeps each line from being logged more than once.
                    for( String c : cookies ) {
                        //Only log the cookies needed to make the curl valid
                        String[] filterCookies = {
                                "_session2",
                                "data"
                        };
                        for( String check : filterCookies ) {
                            if( c.contains( check ) ) {
                                Log.d( TAG, c );
                                break;
                            }
                        }
                    }
                }
                if( cookies != null ) {
                    // This writes each Set-Cookie value under the request URL and flushes the
                    // store, so the next request's Cookie header carries them.
                    CookieUtils.updateCookies( url, cookies );
                }
            }
        }
        catch( IOException ioe )
        {
            // Only the rethrow after the retry loop reaches this handler. statusCode is then 0,
            // and the listener gets a NetworkError that wraps the last attempt's exception.
            exceptionFound = ioe;
            //none connection,time out, host unknown => exceptions
            if( Log.isLoggable( TAG, Log.ERROR ) )
            {
                Log.e( TAG, String.format( "Failure on request: [%s],", url ) );
            }
            ObveFenError.Type errorType = ObveFenError.Type.NetworkError;
            String errorMessage;
            if( exceptionFound != null ) {
                errorMessage = exceptionFound.getLocalizedMessage();
            } else {
                errorMessage = "Unknown";
            }
            error = new ObveFenError( errorType, errorMessage, exceptionFound );

        }
        catch( IllegalArgumentException iae )
        {
            // An IllegalArgumentException, such as one from Request.Builder.url on a malformed
            // URL, is wrapped in an IOException. The listener then sees it the same way as a
            // network failure, with statusCode 0.
            exceptionFound = new IOException( "IllegalArgumentException: " + iae.getMessage() );

            if( Log.isLoggable( TAG, Log.ERROR ) )
            {
                Log.e( TAG, String.format( "Failure on request: [%s],", url ) );
            }
            ObveFenError.Type errorType = ObveFenError.Type.NetworkError;
            String errorMessage;
            if( exceptionFound != null ) {
                errorMessage = exceptionFound.getLocalizedMessage();
            } else {
                errorMessage = "Unknown";
            }
            error = new ObveFenError( errorType, errorMessage, exceptionFound );
        }
        finally
        {
            // This runs after success, after either caught failure and before the GENERIC
            // IllegalStateException leaves. The listener is therefore notified once for each
            // request that got past the checks ahead of the try block.
            HttpResponse modifiedResponse = null;
            final long endTimeStamp = System.currentTimeMillis();
            Headers queryHeaders;
            // queryHeaders falls back to an empty set only for logging. The HttpResponse gets
            // responseHeaders, which stays null when no reply arrived.
            if (httpResponse != null && httpResponse.headers() != null){
                queryHeaders = httpResponse.headers();
            } else {
                queryHeaders = new Headers.Builder().build();
            }
            modifiedResponse = new HttpResponse( statusCode, responseString, error,
                    exceptionFound, responseHeaders );
            writeResponse( url, statusCode, responseString, contentLength, exceptionFound,
                    queryHeaders, startTimeStamp, endTimeStamp);
            // The listener runs on the thread that called sendRequest, after the response has been
            // logged.
            responseHandler.onRequestFinished( modifiedResponse );
        }
    }

    /**
     * At debug level, this logs a curl command that replays the request, with the session cookie
     * passed as -b. For example, type application/json and body {} give "curl -H 'Content-Type:
     * application/json' -d '{}' -b '...' 'url'". Any Throwable is swallowed, so logging cannot
     * fail the request.
     */
    private void writeRequest( final String url,
                               final String jsonData,
                               final String contentType,
                               final Exception exceptionFound) {
        boolean loggable = Log.isLoggable( TAG, Log.DEBUG );
        try {
            if (loggable) {
                if (exceptionFound != null) {
                    Log.e(TAG, "Exception: " + exceptionFound);
                } else {
                    String urlParam = String.format( Locale.US, "URL: %s", url );
                    Log.d(TAG, "Start request: " + urlParam );
                    Log.d(TAG, "Body(request): [" + jsonData + "]");

                    String cookiedata = "";
                    String key = "_session2";
                    String cookie = CookieUtils.getCookieForKey(url, key);
                    if (cookie != null) {
                        cookiedata = String.format("-b '%s'", cookie);
                    }
                    String data = jsonData;
                    if (data == null || data.isEmpty()) {
                        data = "";
                    }
                    else {
                        data = String.format("-d '%s'", data);
                    }
                    String curlCmd = String.format("curl -H 'Content-Type: %s' %s %s '%s'", contentType, data, cookiedata, url);
                    Log.d(TAG, curlCmd);
                }
            }
        }
        catch( Throwable t ){
            Log.d( TAG, t.toString() );
        }
    }

    private void writeResponse( final String url,
                                final int statusCode,
                                final String responseString,
                                final long contentLength,
                                final Exception exceptionFound,
                                final Headers queryHeaders,
                                final long startTimeStamp,
                                final long endTimeStamp) {
        boolean loggable = Log.isLoggable( TAG, Log.DEBUG );
        try {
            if (loggable) {
                if (exceptionFound != null) {
                    Log.e(TAG, "Exception: " + exceptionFound);
                } else {
                    // The processing time is the end stamp minus the start stamp. For example,
                    // stamps 1200 and 1450 log 250.
                    String urlParam = String.format( Locale.US, "URL: %s, code: %d, processing time: %d", url, statusCode, endTimeStamp - startTimeStamp);
                    Log.d(TAG, "Finish request, " + urlParam );

                    // Headers.get yields one value per name, so repeated headers such as several
                    // Set-Cookie lines appear only once.
                    for( String headerName : queryHeaders.names() )
                    {
                        String headerValue = queryHeaders.get(  headerName );
                        Log.d( TAG, String.format( "Header: %s -> %s", headerName, headerValue ) );
                    }
                    Log.d(TAG, String.format("Body(response): [%d [%s]]", contentLength, responseString) );
                }
            }
        }
        catch( Throwable t )
        {
            Log.d( TAG, "Logging Error", t );
        }
    }

    /**
     * This returns null until some attempt has received a reply. A request whose attempts all fail
     * leaves the previous request's Response in place.
     */
    public Response getResponse() {
        return lastResponse;
    }

    @Override
    public void makeGETRequest( String[] baseURLs ) {
        // Each URL is sent as a GET on OkHttp's dispatcher threads, so this returns before any
        // reply arrives. A null or empty array does nothing. These GETs make no retries and do not
        // store Set-Cookie values from the replies.
        if( baseURLs != null && baseURLs.length > 0 )
        {
            for( String baseURL : baseURLs ) {

                Request.Builder requestBuilder = new Request.Builder().url( baseURL ).get();

                CookieUtils.setAcceptCookie( true );

                final String cookieString = CookieUtils.getCookieString( baseURL );
                if( cookieString != null ) {
                    if( Log.isLoggable( TAG, Log.DEBUG ) ) {
                        Log.d( TAG, String.format( "Full cookie for api request: %s", cookieString ) );
                    }
                    requestBuilder.addHeader( "Cookie", cookieString );
                }
                Request request = requestBuilder.build();
                client.newCall( request ).enqueue( new Callback()
                {
                    @Override
                    public void onFailure( Call call, IOException e )
                    {
                        if( Log.isLoggable( TAG, Log.ERROR ) )
                        {
                            Log.e( TAG, String.format( "Failure on request: [%s],", call.request().url().toString() ) );
                        }
                    }

                    @Override
                    public void onResponse( Call call, Response response ) throws IOException
                    {
                        if( !response.isSuccessful() ) {
                            if( Log.isLoggable( TAG, Log.ERROR ) ) {
                                Log.e( TAG, String.format( "Failure on request: [%s],", response.request().url().toString() ) );
                            }
                        }
                        // The body is never read, so closing it here releases the connection. This
                        // runs for failing statuses too.
                        response.close();
                    }
                } );
            }
        }
    }
}

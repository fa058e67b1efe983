/*
 * Queues HTTP requests from registered controllers and sends them on a dedicated looper thread,
 * retrying failed ones on a timer. A verb method wraps a kind, a controller class and an
 * HttpRequest in a Work and posts a message. The handler enqueues the Work and runs a pass over
 * the queue. Each pass looks up the controller's callback and lets it fill the URL through a
 * URLBuilder. It then sends through the HttpClient and maps the answer to success, a final failure
 * or a retry; the first retryable failure ends the pass and puts the item at the back until its
 * tries run out. Every handled message schedules a further timer message, so passes also recur
 * without new requests.
 */
package com.obvefen.net.s2s;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpClientImpl;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.http.IHttpResponseListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import okhttp3.Headers;

public class RequestProcessor {

    /**
     * Each value travels as its ordinal in Message.what. handleMessage returns early only for
     * KILL_QUEUE and PURGE_QUEUE; NEW_REQUEST and every other value, TIMER_FIRE included, go on to
     * run a processing pass.
     */
    private enum MSG_TYPE {
        NEW_REQUEST, TIMER_FIRE, PURGE_QUEUE, KILL_QUEUE, MARKER
    }

    /**
     * Supplied per controller class through registerController. baseURL is called on every attempt
     * before the URL is built, and if it sets no URL on the builder, buildURL returns null.
     * onRequestFailed can fire once per failed attempt, including soft failures that will be
     * retried and 4xx answers that end the item. onComplete fires for a 2xx or 302 answer without
     * error.
     */
    public interface CallbackFromRequestProcess {

        void baseURL(URLBuilder urlBuilder, Map keepAround);

        void onRequestFailed(ObveFenError error);

        void onComplete(KINDS kind, HttpRequest request, HttpResponse response);

    }

    /**
     * Opaque tag chosen by callers; the processor only carries it into Work, URLBuilder, log text
     * and callbacks and never inspects it.
     */
    public interface KINDS{

    }

    private final static String TAG = "ObveFen.RqstProcessor";
    /**
     * With 2, the first failure puts the item back with one try left and the second raises its
     * error to Hard.
     */
    private static final int MAX_TRIES = 2;
    /**
     * Read when a Work is constructed, so a change affects only requests created afterwards.
     */
    private int maxTries = MAX_TRIES;
    /**
     * Five minutes, 300000 ms: the default timer interval and the exclusive upper bound accepted
     * by setTimeoutTries.
     */
    private static final long MAX_TIMEOUT_MILLIS = 5 * 60 * 1000;
    /**
     * Delay before each TIMER_FIRE, read every time one is scheduled.
     */
    private long timeoutMillis = MAX_TIMEOUT_MILLIS;

    /**
     * 60000 ms, the interval setTimeoutTries falls back to for an out-of-range timeout.
     */
    private static final long TRY_INTERVAL = MAX_TIMEOUT_MILLIS / 5;

    /**
     * One callback per controller class; registering the same class again replaces the earlier
     * one.
     */
    private final Map<Class, CallbackFromRequestProcess> _controllerCallbacks = new HashMap<>();
    private static RequestProcessor _requestProcessor;
    private HttpClient _client;
    /**
     * Pending items in attempt order; changed only inside handleMessage, on the worker thread.
     */
    private final LinkedList<Work> _queue;
    private final Handler _handler;
    private final HandlerThread _handlerThread;

    /**
     * One queued request together with the controller whose callback serves it, the error from its
     * latest attempt and the attempts it has left.
     */
    private class Work {
        private final KINDS kind;
        private final Class controller;
        private final HttpRequest request;
        /**
         * A non-null value after an attempt is what triggers onRequestFailed for that attempt.
         */
        private ObveFenError error;
        /**
         * Counts down on each failed attempt; the item is put back while it stays above zero.
         */
        private int tries;

        public Work(final KINDS kind, final Class controller, final HttpRequest request) {
            tries = maxTries;
            this.kind = kind;
            this.controller = controller;
            this.request = request;
        }

        @Override
        public String toString() {
            return String.format("Kind: %s, Method: %s, Data: %s", kind, request == null ? null : request.getMethod(), getBody());
        }

        public Object getBody() {
            return request == null ? null : request.getBody();
        }

        public HttpClient.Method getMethod() {
            return request.getMethod();
        }

        public Map getKeepAround() {
            return request.getKeepAround();
        }

        public Map getParams() {
            return request.getParams();
        }

        public HttpRequest getRequest() {
            return request;
        }

        public Headers.Builder getHeaders() {
            return request.getHeaders();
        }
    }

    private RequestProcessor(final HttpClient client) {
        _client = client;
        // Shared end-of-pass sentinel with null fields, matched by identity; the loop breaks on it
        // before any callback lookup.
        final Work marker = new Work(null, null, null);
        _queue = new LinkedList<>();
        // All queue handling and queued sends run on this thread, and its looper handles one
        // message at a time, so passes never overlap.
        _handlerThread = new HandlerThread("Http Request Worker");
        _handlerThread.start();
        _handler = new Handler(_handlerThread.getLooper()) {
            @Override
            public void handleMessage(final Message msg) {

                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Type: " + msg.what + ", Contents: " + msg.obj);
                }


                CallbackFromRequestProcess callback = null;
                Work work = null;

                try {

                    // After enqueueing, control falls through, so a new request is tried at once
                    // when the network is up.
                    if (msg.what == MSG_TYPE.NEW_REQUEST.ordinal()) {
                        _queue.offer((Work) msg.obj);
                    } else if (msg.what == MSG_TYPE.KILL_QUEUE.ordinal()) {
                        // The finally block still runs on this return and schedules another timer.
                        _handlerThread.quit();
                        return;
                    } else if (msg.what == MSG_TYPE.PURGE_QUEUE.ordinal()) {
                        // Drops every pending item, retries included, without any failure
                        // callback.
                        _queue.clear();
                        return;
                    }

                    // With an empty queue the message does nothing beyond the timer scheduled in
                    // finally.
                    if (_queue.size() > 0) {

                        // enqueue a marker at the end to indicate end
                        _queue.offer(marker);

                        // Goes false on the first attempt that must be retried, ending the pass so
                        // later items wait for the next message or timer.
                        boolean goodToProcess = true;
                        while (goodToProcess && _queue.size() > 0) {

                            // The error is reset on every poll so a previous attempt's error is
                            // not reported again.
                            work = _queue.poll();
                            work.error = null;

                            // Reaching the marker means every item queued at the start was tried;
                            // items put back behind it wait for a later pass.
                            if (work == marker) {
                                break;
                            }

                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "Processing, Contents: " + work.getBody());
                            }

                            // With an unregistered controller the throw below ends the pass, and
                            // the polled item is not put back in the queue.
                            callback = callbackOnController(work.controller);

                            if (callback == null) {
                                throw new IllegalStateException("Missing callback");
                            }

                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "Network up check: " + isNetworkUp());
                            }

                            // With no network the item is not sent, but it still costs one try and
                            // ends the pass.
                            if (isNetworkUp()) {
                                if (Log.isLoggable(TAG, Log.DEBUG)) {
                                    Log.d(TAG, String.format("Try to process: %s", work == marker ? "marker" : work));
                                }

                                // True means the item is finished, even for a 4xx answer that set
                                // work.error; false means retry.
                                goodToProcess = processEachMessage(work, callback);
                            } else {
                                work.error = new ObveFenError(
                                        ObveFenError.Severity.Soft,
                                        ObveFenError.Type.NetworkError,
                                        null,
                                        "Issue with processing Request: " + work.kind,
                                        null,
                                        null,
                                        work.getRequest());
                                goodToProcess = false;
                            }

                            if (!goodToProcess) {
                                // Example with 2 tries: the first failure leaves tries at 1 and
                                // requeues; the second leaves 0, so the Soft error becomes Hard,
                                // or an Unknown Hard error is made if the attempt left none.
                                if (--work.tries > 0) {
                                    _queue.offer(work); // put back in bottom of the queue for another attempt
                                } else {
                                    if (work.error != null) {
                                        work.error.setSeverity(ObveFenError.Severity.Hard); // elevated
                                    } else {
                                        work.error = new ObveFenError(
                                                ObveFenError.Severity.Hard,
                                                ObveFenError.Type.Unknown,
                                                null,
                                                "Unexpected error",
                                                null,
                                                null,
                                                work.getRequest());
                                    }
                                }
                            }

                            // Runs for each attempt that left an error, whether retried, finally
                            // failed or a finished 4xx, so a callback may hear about the same
                            // request more than once.
                            if (work.error != null) {
                                work.error.setData(work.getBody());
                                callback.onRequestFailed(work.error);
                            }

                            if (work.error != null) {
                                if (Log.isLoggable(TAG, Log.DEBUG)) {
                                    Log.d(TAG, String.format("Issue Processing, %s", work.error.getMessage()));
                                }
                            }
                        }
                    }

                } catch (final Throwable t) {
                    // Reached for a missing callback, a buildURL exception, or anything a callback
                    // or the client throws; the current item has already left the queue.
                    Log.e(TAG, "Stack" + Log.getStackTraceString(t));
                    Log.e(TAG, "Issue with processing Request: " + (work != null ? work.kind : "work == null"), t);
                    // Without a callback set during this pass, nothing is reported.
                    if (callback != null) {
                        work.error = new ObveFenError(
                                ObveFenError.Severity.Hard,
                                ObveFenError.Type.NetworkError,
                                null,
                                "Issue with processing Request: " + work.kind,
                                t,
                                null,
                                work.getRequest());

                        callback.onRequestFailed(work.error);
                    }
                } finally {
                    // remove any additional markers from queue
                    for (; _queue.size() > 0 && _queue.contains(marker);) {
                        _queue.remove(marker);
                    }

                    // Runs for every handled message, whatever its type, adding one more delayed
                    // TIMER_FIRE.
                    startTimerInterval();
                }
            }

            // Returns true when the item is finished (success or 4xx); false means retry. The
            // result is read as soon as sendRequest returns, so only a listener call made before
            // that counts.
            private boolean processEachMessage(final Work work, final CallbackFromRequestProcess callback) {
                // process the work
                final URLBuilder builder = new URLBuilder(work.kind).method(work.getMethod()).body(work.getBody());
                // URLBuilder appends params to the URL only for GET.
                builder.params(work.getParams());

                // let the controller fill in the URL before it is built
                callback.baseURL(builder, work.getKeepAround());

                // buildURL returns null when the URL or a session value is missing and throws when
                // :login_host cannot be filled. buildJSON gives null for GET and "{}" when no POST
                // or PUT body applies.
                final String uri = builder.buildURL();
                final String json = builder.buildJSON();
                final boolean[] goodToProcess = {false}; // default assuming issues .. like NoConnectivity

                // The request's own builder is changed in place, so the headers set below stay on
                // the HttpRequest.
                Headers.Builder headers = work.getHeaders();
                if (headers == null) {
                    headers = new Headers.Builder();
                }

                // Headers.Builder.set replaces, so a retry of the same Work still sends each of
                // these headers once.
                headers.set("Content-Type", "application/json");
                headers.set("X-Mpoints-Get-Headers", "true"); // get headers back

                builder.headers(headers);

                _client.sendRequest(uri, builder.getMethod(), json, new IHttpResponseListener() {

                    @Override
                    public void onResponseRequestSent() {

                    }

                    @Override
                    public void onRequestFinished(final HttpResponse response) {

                        goodToProcess[0] = false;

                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, String.format("Status: %d, Error: %s", response.getStatusCode(), response.getError() != null ? response.getError().getMessage() : "null"));
                        }

                        // The client's error is kept unless a branch below replaces it. A 2xx with
                        // an error, a 1xx, or a 3xx other than 302 matches no branch, leaving
                        // goodToProcess false, so it is retried.
                        work.error = response.getError();

                        // Example: a 204 with no error calls onComplete and finishes the item; a
                        // 302 counts as success too.
                        if (response.getError() == null && ((response.getStatusCode() >= 200 && response.getStatusCode() < 300) || response.getStatusCode() == 302)) {
                            callback.onComplete(work.kind, work.getRequest(), response);
                            goodToProcess[0] = true;
                        } else if (response.getStatusCode() >= 400 && response.getStatusCode() < 500) {
                            // 4xx answers are final: the item is not retried, but the Soft error
                            // set below is still reported through onRequestFailed.
                            goodToProcess[0] = true;
                            if (response.getStatusCode() == 400) {
                                work.error = new ObveFenError(
                                        ObveFenError.Severity.Soft,
                                        ObveFenError.Type.NetworkError,
                                        "400",
                                        String.format(Locale.US, "Bad request, please contact support (%d)", response.getStatusCode()),
                                        null,
                                        null,
                                        response);
                            } else if (response.getStatusCode() == 401) {
                                work.error = new ObveFenError(
                                        ObveFenError.Severity.Soft,
                                        ObveFenError.Type.NetworkError,
                                        "401",
                                        String.format(Locale.US, "User is not authorized (check email/password)(%d)", response.getStatusCode()),
                                        null,
                                        null,
                                        response);
                            } else if (response.getStatusCode() == 404) {
                                work.error = new ObveFenError(
                                        ObveFenError.Severity.Soft,
                                        ObveFenError.Type.NetworkError,
                                        "404",
                                        String.format(Locale.US, "Path was not found, please contact support(%d)", response.getStatusCode()),
                                        null,
                                        null,
                                        response);
                            } else if (response.getStatusCode() == 408) {
                                work.error = new ObveFenError(
                                        ObveFenError.Severity.Soft,
                                        ObveFenError.Type.NetworkError,
                                        "408",
                                        String.format(Locale.US, "Request timed out(%d)", response.getStatusCode()),
                                        null,
                                        null,
                                        response);
                            } else if (response.getStatusCode() >= 400 && response.getStatusCode() < 500) {
                                // Any other 4xx, such as 403 or 429, gets this generic message.
                                work.error = new ObveFenError(
                                        ObveFenError.Severity.Soft,
                                        ObveFenError.Type.NetworkError,
                                        "Network",
                                        String.format(Locale.US, "Network issue (%d), temporary", response.getStatusCode()),
                                        null,
                                        null,
                                        response);
                            }

                        } else if (response.getStatusCode() >= 500 && response.getStatusCode() < 600) {
                            // A 5xx leaves goodToProcess false, so the item is retried until its
                            // tries run out and the error is raised to Hard.
                            work.error = new ObveFenError(
                                    ObveFenError.Severity.Soft,
                                    ObveFenError.Type.ServerError,
                                    "Server",
                                    String.format(Locale.US, "Problem with Server (%d), could be temporary", response.getStatusCode()),
                                    null,
                                    null,
                                    response);
                        }

                    }


                }, builder.getHeaders());

                if (work.error != null) {
                    Log.e(TAG, "Error: " + work.error.getMessage());
                }

                return goodToProcess[0];
            }
        };

        // let the timer start now
        startTimerInterval();
    }

    /**
     * Lazily creates the shared instance with a new HttpClientImpl on first use.
     */
    public static RequestProcessor get() {
        return _requestProcessor == null ? get(new HttpClientImpl()) : _requestProcessor;
    }

    public boolean isNetworkUp(){
        return _client.isNetworkAvailable();
    }

    /**
     * The client is used only when no shared instance exists yet; afterwards it is ignored and the
     * existing instance is returned.
     */
    public static RequestProcessor get(final HttpClientImpl client) {
        if (_requestProcessor == null) {
            _requestProcessor = new RequestProcessor(client);
        }

        return _requestProcessor;
    }

    /**
     * An independent processor with its own worker thread, queue and callback map; it is not
     * stored as the shared instance.
     */
    public static RequestProcessor newProcessor() {
        return new RequestProcessor(new HttpClientImpl());
    }

    /**
     * Example: setTimeoutTries(0, 15) gives a 60000 ms interval and 2 tries, while (30000, 3) is
     * taken as is. The interval applies from the next scheduled timer, the tries only to Work
     * created later.
     */
    public void setTimeoutTries(final long timeout, final int tries) {

        if (tries > 0 && tries < 10) {
            this.maxTries = tries;
        } else {
            this.maxTries = MAX_TRIES;
        }

        if (timeout > 0 && timeout < MAX_TIMEOUT_MILLIS) {
            this.timeoutMillis = timeout;
        } else {
            this.timeoutMillis = TRY_INTERVAL;
        }

    }

    /**
     * Must happen before a request for this class is processed; each pass looks the callback up on
     * the worker thread.
     */
    public void registerController(final Class controllerClass, final CallbackFromRequestProcess controllerCallback) {
        _controllerCallbacks.put(controllerClass, controllerCallback);
    }

    private CallbackFromRequestProcess callbackOnController(final Class controller) {
        return _controllerCallbacks.get(controller);
    }

    /**
     * Earlier timers are not cancelled; each call adds one more.
     */
    private void startTimerInterval() {
        // start an interval here
        _handler.sendEmptyMessageDelayed(MSG_TYPE.TIMER_FIRE.ordinal(), timeoutMillis);
    }

    /**
     * All four verbs enqueue the same way; the HTTP method comes from the request. The pass reads
     * the request, so it must not be null.
     */
    public void postHttp(final KINDS kind, final Class controller, final HttpRequest request) {
        // The Work copies maxTries here, on the caller's thread.
        final Work work = new Work(kind, controller, request);
        _handler.sendMessage(_handler.obtainMessage(MSG_TYPE.NEW_REQUEST.ordinal(), work));
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Post: " + work.toString());
        }
    }

    public void putHttp(final KINDS kind, final Class controller, final HttpRequest request) {
        final Work work = new Work(kind, controller, request);
        _handler.sendMessage(_handler.obtainMessage(MSG_TYPE.NEW_REQUEST.ordinal(), work));
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Put: " + work.toString());
        }
    }

    public void getHttp(final KINDS kind, final Class controller, final HttpRequest request) {
        final Work work = new Work(kind, controller, request);
        _handler.sendMessage(_handler.obtainMessage(MSG_TYPE.NEW_REQUEST.ordinal(), work));
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "GET: " + work.toString());
        }
    }

    public void deleteHttp(final KINDS kind, final Class controller, final HttpRequest request) {
        final Work work = new Work(kind, controller, request);
        _handler.sendMessage(_handler.obtainMessage(MSG_TYPE.NEW_REQUEST.ordinal(), work));
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DELETE: " + work.toString());
        }
    }

    /**
     * Sends one request outside the queue: no controller callback, retries or status mapping, and
     * the response goes straight to the given listener. The URL comes from the request's base URL,
     * with Session placeholders still filled. A fresh HttpClientImpl is used instead of the
     * processor's client.
     */
    public void makeSingleRequest(final HttpRequest request, final IHttpResponseListener iHttpResponseListener) {

        final HttpClientImpl httpClient = new HttpClientImpl();

        final URLBuilder builder = new URLBuilder(null).method(request.getMethod()).body(request.getBody());
        builder.url(request.getBaseURL());
        builder.params(request.getParams());

        Headers.Builder headers = request.getHeaders();
        if (headers == null) {
            headers = new Headers.Builder();
        }

        // add appends, unlike set in the queued path, so a Content-Type already on the request's
        // builder is kept alongside this one. No X-Mpoints-Get-Headers is added here.
        headers.add("Content-Type", "application/json");

        builder.headers(headers);

        // Posting to the worker looper runs the send after messages already queued there and off
        // the caller's thread.
        Handler singleRequestHandler = new Handler(_handlerThread.getLooper());
        singleRequestHandler.post(new Runnable() {
            @Override
            public void run() {
                httpClient.sendRequest(builder.buildURL(), builder.getMethod(), builder.buildJSON(), iHttpResponseListener, builder.getHeaders());
            }
        });
    }

    /**
     * The Work sent is never read. Requests posted before this call are handled first, each
     * getting a pass, and are then dropped.
     */
    public void purgeQueue() {
        final Work work = new Work(null, null, null);
        _handler.sendMessage(_handler.obtainMessage(MSG_TYPE.PURGE_QUEUE.ordinal(), work));
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "PURGE");
        }
    }

    /**
     * Affects later passes and isNetworkUp; makeSingleRequest always builds its own
     * HttpClientImpl.
     */
    public void setHttpClient(final HttpClient client) {
        _client = client;
    }

    public int queueSize() {
        return _queue.size();
    }
}

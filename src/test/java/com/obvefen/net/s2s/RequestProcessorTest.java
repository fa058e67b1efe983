/*
 * Drives RequestProcessor with a fake HttpClient that answers at once with a fixed status and
 * counts its calls, and with a Recorder that counts the controller callbacks. Each test sends one
 * GET, awaits the expected callbacks, then sleeps so that a surplus retry or callback would still
 * be counted: 204 completes once, the 4xx codes fail once without a retry, and 503 is called twice
 * and ends in a hard error.
 */
package com.obvefen.net.s2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.obvefen.SdkTestBase;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.http.IHttpResponseListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Headers;

public class RequestProcessorTest extends SdkTestBase {

    /**
     * One constant is enough, because the tests only need some value of the KINDS interface to
     * pass to getHttp.
     */
    private enum KIND implements RequestProcessor.KINDS { ONE }

    /** Answers every request with the given status, counting the calls. */
    static class StatusClient implements HttpClient {
        final int status;
        /**
         * Volatile so that the test thread, polling in await, sees counts written wherever the
         * processor calls the client.
         */
        volatile int calls;

        StatusClient(int status) {
            this.status = status;
        }

        @Override
        public void sendRequest(String url, Method method, String parameters, IHttpResponseListener listener, Headers.Builder headers) {
            calls++;
            // Answers synchronously with the fixed status and an empty JSON body; the other
            // overloads do nothing, so the awaited counts can only be reached through this one.
            listener.onRequestFinished(new HttpResponse(status, "{}", null, null, null));
        }

        @Override
        public void sendRequest(String url, Method method, String parameters, IHttpResponseListener listener, Headers.Builder headers, int timeout) {
        }

        @Override
        public void sendRequest(String url, Method method, String parameters, IHttpResponseListener listener, Headers.Builder headers, int timeout, int retries, int delay) {
        }

        @Override
        public void setRequestTimeout(int timeout) {
        }

        @Override
        public void setRetry(int retries, int delay) {
        }

        @Override
        public boolean isNetworkAvailable() {
            return true;
        }

        @Override
        public void makeGETRequest(String[] urls) {
        }
    }

    static class Recorder implements RequestProcessor.CallbackFromRequestProcess {
        /**
         * A thread-safe list, because the callbacks add failures while the test thread reads them.
         */
        final List<ObveFenError> failures = new CopyOnWriteArrayList<>();
        volatile int completed;

        @Override
        public void baseURL(URLBuilder builder, Map keepAround) {
            builder.url(":host/anything");
        }

        @Override
        public void onRequestFailed(ObveFenError error) {
            failures.add(error);
        }

        @Override
        public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
            completed++;
        }
    }

    private Recorder send(StatusClient client) {
        return send(RequestProcessor.newProcessor(), client);
    }

    private Recorder send(RequestProcessor processor, StatusClient client) {
        processor.setHttpClient(client);
        processor.setTimeoutTries(50, 2);
        final Recorder recorder = new Recorder();
        // Registered before getHttp, which names the controller by this class, so that the answer
        // can reach the recorder.
        processor.registerController(Recorder.class, recorder);
        processor.getHttp(KIND.ONE, Recorder.class, new HttpRequestBuilder(HttpClient.Method.GET).build());
        return recorder;
    }

    @Test
    public void successCompletesOnce() throws Exception {
        final StatusClient client = new StatusClient(204);
        final Recorder recorder = send(client);
        await(() -> recorder.completed == 1);
        Thread.sleep(200);
        assertEquals(1, client.calls);
        assertTrue(recorder.failures.isEmpty());
    }

    @Test
    public void clientErrorsFailOnceWithTheirCode() throws Exception {
        for (int status : new int[]{400, 401, 404, 409}) {
            final StatusClient client = new StatusClient(status);
            final Recorder recorder = send(client);
            await(() -> recorder.failures.size() == 1);
            Thread.sleep(200);
            assertEquals(1, client.calls);
            assertEquals(1, recorder.failures.size());
            assertEquals(0, recorder.completed);
            final String error = recorder.failures.get(0).toString();
            // A 409 is expected to read "Network" in the message and the other codes their number,
            // e.g. "Soft NetworkError (404)".
            assertTrue(error, error.startsWith("Soft NetworkError (" + (status == 409 ? "Network" : String.valueOf(status)) + ")"));
        }
    }

    @Test
    public void serverErrorIsRetriedThenHard() throws Exception {
        final StatusClient client = new StatusClient(503);
        final Recorder recorder = send(client);
        // Each of the two calls reports a failure; only the second one is checked, and it must be
        // a hard server error.
        await(() -> recorder.failures.size() == 2);
        Thread.sleep(200);
        assertEquals(2, client.calls);
        assertTrue(recorder.failures.get(1).toString().startsWith("Hard ServerError (Server)"));
    }

    @Test
    public void purgingWithDebugLoggingKeepsTheWorker() throws Exception {
        // Debug logging for the processor's tag is turned on before the processor is made, so
        // purgeQueue runs with its debug output enabled.
        ShadowLog.setLoggable("ObveFen.RqstProcessor", Log.DEBUG);
        final RequestProcessor processor = RequestProcessor.newProcessor();
        processor.purgeQueue();
        // A request sent after the purge must still complete on the same processor.
        final Recorder recorder = send(processor, new StatusClient(204));
        await(() -> recorder.completed == 1);
    }
}

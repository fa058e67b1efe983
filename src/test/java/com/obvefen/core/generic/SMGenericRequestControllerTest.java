/*
 * Sends a request through the generic request controller and checks two paths: the reply reaches
 * onComplete, and a null request is refused with a returned error.
 */
package com.obvefen.core.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvefen.SdkTestBase;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;

import org.junit.Test;

public class SMGenericRequestControllerTest extends SdkTestBase {

    private final Callback callback = new Callback();

    /**
     * Stores the last response or failure. The fields are volatile because await polls them while
     * callbacks arrive from elsewhere.
     */
    static class Callback implements SMGenericRequestController.FromGenericRequestController {
        volatile HttpResponse response;
        volatile ObveFenError failure;

        @Override
        public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
            this.response = response;
        }

        @Override
        public void onFailure(ObveFenError error) {
            failure = error;
        }
    }

    @Test
    public void replyReachesOnCompleteFromTheBaseURL() throws Exception {
        final SMGenericRequestController controller = new SMGenericRequestController(callback);
        assertNull(controller.sendRequest(new HttpRequestBuilder(HttpClient.Method.GET)
                .baseURL(":host/api/v1/apps/:appid/verifications/sms").build()));

        await(() -> callback.response != null);
        // The reply has status 200 but carries an error code in its body, and it still goes to
        // onComplete, not onFailure.
        assertEquals(200, callback.response.getStatusCode());
        assertEquals("not_logged_in", ((java.util.Map) callback.response.getBodyMap().get("errors")).get("code"));
        assertTrue(received("GET /api/v1/apps/demo-app/verifications/sms"));
    }

    @Test
    public void missingRequestIsRefused() {
        final ObveFenError error = new SMGenericRequestController(callback).sendRequest(null);
        // A null request fails at once: sendRequest returns an error containing genericNoRequest.
        assertTrue(error.toString().contains(ObveFenError.genericNoRequest));
    }
}

/*
 * Reads HttpClientImpl's private OkHttp client by reflection and checks that a tracking GET to the
 * local server leaves one idle pooled connection, which OkHttp allows only once the response is
 * released.
 */
package com.obvefen.net.http;

import com.obvefen.SdkTestBase;

import org.junit.Test;

import java.lang.reflect.Field;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public class HttpClientImplTest extends SdkTestBase {

    @Test
    public void aTrackingHitGivesItsConnectionBack() throws Exception {
        final HttpClientImpl client = new HttpClientImpl();
        final Field okHttp = HttpClientImpl.class.getDeclaredField("client");
        okHttp.setAccessible(true);
        final ConnectionPool pool = ((OkHttpClient) okHttp.get(client)).connectionPool();
        client.makeGETRequest(new String[]{"http://localhost:8090/track/push-1"});
        await(() -> pool.idleConnectionCount() == 1);
    }
}

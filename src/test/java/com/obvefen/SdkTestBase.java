package com.obvefen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvefen.api.ObveFen;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.PlatformServer;

/**
 * Starts the SDK as an app does, against the server replacement on the settings' port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static PlatformServer server;

    @Before
    public void startSdk() throws Exception {
        if (server == null) {
            server = new PlatformServer(PlatformServer.settingsPort()).start();
        }
        ObveFen.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the main looper, moving the clock on as real time passes, until the condition holds:
     * for at most ten seconds.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Whether the server got a request whose "METHOD /path?query" line starts so. */
    protected static boolean received(String request) {
        synchronized (server.requests) {
            return server.requests.stream().anyMatch(r -> r.startsWith(request));
        }
    }
}

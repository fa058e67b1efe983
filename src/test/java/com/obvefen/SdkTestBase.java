/*
 * Base for Robolectric tests that run the SDK against a PlatformServer, which is started once and
 * shared by all tests in the JVM. Before each test the application context is set again and this
 * instance's Identity recorder is installed as both identity listeners. The helpers sign up a
 * fresh user, post an event, run the main looper until a condition holds, and search the server's
 * request log.
 */
package com.obvefen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.events.EventsListener;
import com.obvefen.api.events.EventsManager;
import com.obvefen.api.events.data.EventPostedResponse;
import com.obvefen.api.events.data.ProgressFetchedResponse;
import com.obvefen.api.events.data.builders.activity.ActivityEventBuilder;
import com.obvefen.api.events.data.builders.activity.ActivityItemBuilder;
import com.obvefen.api.identity.IdentityListener;
import com.obvefen.api.identity.IdentityManager;
import com.obvefen.api.identity.data.SMPUserCreate;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import server.PlatformServer;

/**
 * Starts the SDK as an app does, against the server replacement on the settings' port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static PlatformServer server;
    /**
     * The counter together with nanoTime gives every signUp call a different email.
     */
    private static final AtomicInteger users = new AtomicInteger();

    /** What IdentityManager tells its listeners. */
    protected static class Identity implements IdentityListener, IdentityManager.AuthCodeListener {
        /**
         * A concurrent list and volatile fields, so await sees what the callbacks write whichever
         * thread they run on.
         */
        public final List<IdentityManager.AuthState> states = new CopyOnWriteArrayList<>();
        public volatile ObveFenError failure;
        public volatile String code;

        @Override
        public void onAuthStateUpdated(IdentityManager.AuthState state) {
            states.add(state);
        }

        @Override
        public void onAuthCodeRequested(String authCode) {
            code = authCode;
        }

        @Override
        public void onFailure(ObveFenError error) {
            failure = error;
        }
    }

    protected final Identity identity = new Identity();

    @Before
    public void startSdk() throws Exception {
        if (server == null) {
            server = new PlatformServer(PlatformServer.settingsPort()).start();
        }
        ObveFen.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        IdentityManager.getInstance().setListener(identity);
        IdentityManager.getInstance().setAuthCodeListener(identity);
    }

    /** Creates a new user through IdentityManager and waits until its session is open. */
    protected String signUp() throws InterruptedException {
        final SMPUserCreate user = new SMPUserCreate();
        user.setEmail("user" + users.incrementAndGet() + "." + System.nanoTime() + "@example.com");
        user.setPassword("secret");
        assertTrue(IdentityManager.getInstance().createUser(user) == null);
        // States are cleared after authentication, so later checks only see states that follow the
        // sign-up.
        await(() -> identity.states.contains(IdentityManager.AuthState.Authenticated));
        identity.states.clear();
        return user.getEmail();
    }

    /** Earns the user 50 points, by the two store visits a catalogue rule asks for. */
    protected void earnFiftyPoints() throws InterruptedException {
        // A one-element array lets the anonymous listener store the reply for the lambda below.
        final EventPostedResponse[] posted = new EventPostedResponse[1];
        final EventsListener listener = new EventsListener() {
            @Override
            public void onProgressFetched(ProgressFetchedResponse response) {
            }

            @Override
            public void onEventPosted(EventPostedResponse response) {
                posted[0] = response;
            }

            @Override
            public void onFailure(ObveFenError error) {
            }
        };
        EventsManager.getInstance().setListener(listener);
        assertTrue(EventsManager.getInstance().postEvent(new ActivityEventBuilder("store_visit")
                .addItemBuilders(new ActivityItemBuilder(), new ActivityItemBuilder())) == null);
        // Waits only for the posted reply; the 50 points depend on the server's rule and are not
        // checked here.
        await(() -> posted[0] != null);
    }

    /**
     * Runs the main looper, moving the clock on as real time passes, until the condition holds:
     * for at most ten seconds.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline, separate from the looper's clock.
        final long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Moves the looper clock forward 20 ms and runs the tasks that are due, then tests the
            // condition; the real sleep gives other threads time to respond.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // One last check, so a condition that becomes true right at the deadline still passes;
        // otherwise the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Whether the server got a request whose "METHOD /path?query" line starts so. */
    protected static boolean received(String request) {
        synchronized (server.requests) {
            // A prefix match: "POST /api" matches every POST whose path starts with /api.
            return server.requests.stream().anyMatch(r -> r.startsWith(request));
        }
    }
}

/*
 * Session is a lazily built singleton that keeps the application context, the current user and the
 * last failure message. setApplicationContext has to run before any request method, because it
 * creates the SessionController they all use. Each public request method builds an HttpRequest and
 * passes it to that controller under a SESSION_KINDS value. The controller picks the URL in
 * baseURL and handles the reply in onComplete or onRequestFailed. Replies become either setUser or
 * failSession, and both notify listeners through the listener manager with a main-looper handler;
 * geo event replies are parsed on the main looper and go to GeofenceController.
 */
package com.obvefen.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvefen.api.ConnectionReceiver;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.SessionListener;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.base.ResultStatus;
import com.obvefen.core.geofence.GeofenceController;
import com.obvefen.core.listeners.SessionListenerCallback;
import com.obvefen.core.listeners.SessionListenerManager;
import com.obvefen.core.message.PushMessageHelper;
import com.obvefen.net.CookieUtils;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpClientImpl;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;
import com.obvefen.net.s2s.URLBuilder;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The app's context, its settings and the server session of its user. Every controller reads the
 * context from here when it is built, so ObveFen.setApplicationContext comes first.
 */
public class Session {

    private static final String TAG = "ObveFen.Session";

    /**
     * The push switch has its own preferences file and is stored under this key, so
     * isPushNotificationEnabled reads false until setPushNotificationEnabled stores a value.
     */
    private static final String PUSH_PREFERENCES = "com.obvefen.push.notification";
    private static final String PUSH_ENABLED = "com.obvefen.push.notification.enabled";

    /**
     * Built on the first getSession call and shared after that.
     */
    private static Session session;

    private Context applicationContext;
    /**
     * Starts with no id and 0 points, so getUserID is null and the user counts as not logged in
     * until a session opens.
     */
    private UserImpl currentUser = new UserImpl(null, 0);
    /**
     * Only failSession writes this, and setUser never clears it, so it keeps the last failure even
     * after a later success.
     */
    private String responseErrorMessage;
    private final SessionListenerManager sessionListenerManager = new SessionListenerManager();
    /**
     * Bound to the main looper; it goes to the listener manager with each callback, and geo event
     * parsing is posted to it.
     */
    private final Handler listenerHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until setApplicationContext runs; every request method calls through it.
     */
    private SessionController controller;

    public interface ClientResetListener {
        void onClientReset();
    }

    public static synchronized Session getSession() {
        if (session == null) {
            session = new Session();
        }
        return session;
    }

    /**
     * The SDK's start: keeps the application's context, loads the settings and registers the
     * activity and connectivity watchers. Calling it again with the same application does nothing.
     */
    public synchronized void setApplicationContext(Context context) {
        // Falls back to the given context when it has no application context, so the check below
        // compares like with like.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The same context a second time returns here, so the lifecycle callbacks and the receiver
        // are registered only once for it.
        if (appContext == applicationContext) {
            return;
        }
        applicationContext = appContext;
        // The context is already stored, which SMPConfig needs to read the properties file; if the
        // read fails it is attempted again on the next getter call.
        SMPConfig.getInstance().getAppProperties();
        // Only an Application can register lifecycle callbacks; with any other context,
        // ActivitiesManager is never registered.
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(new ActivitiesManager());
        }
        appContext.registerReceiver(new ConnectionReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Created last, after the context is stored, because a new controller reads the context.
        controller = new SessionController();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * No custom locale is set, so requests go out in the device's locale (Util.getLocale()).
     */
    public Locale getCustomLocale() {
        return null;
    }

    /**
     * The API server's URL without a trailing slash.
     */
    public String getSessionsURL() {
        final String url = Config.getInstance().getServerURL();
        // Removes one trailing slash, so "host/" becomes "host" and "host//" becomes "host/"; a
        // null URL comes back null.
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public SMPConfig getAppKeyHelper() {
        return SMPConfig.getInstance();
    }

    public String getLoginURL() {
        return SMPConfig.getInstance().getOAuthHostURL();
    }

    public SessionListenerManager getSessionListenerManager() {
        return sessionListenerManager;
    }

    public Activity getVisibleActivity() {
        return ActivitiesManager.getVisibleActivity();
    }

    public String getUserID() {
        return currentUser.getID();
    }

    public UserImpl getUser() {
        return currentUser;
    }

    public String getResponseErrorMessage() {
        return responseErrorMessage;
    }

    /**
     * Opens the server session of the user the provider's token names; the listeners then get
     * onUserUpdated, or onSessionFailed.
     */
    public void authenticateWithToken(String provider, String token) {
        // The server identifies the user from this provider and token; onComplete turns the "user"
        // object in the reply into the current user.
        final Map<String, Object> body = new HashMap<>();
        body.put("provider", provider);
        body.put("token", token);
        // OPEN_SESSION selects both the session path in baseURL and the reply branch in
        // onComplete.
        controller.postHttp(SessionController.SESSION_KINDS.OPEN_SESSION, new HttpRequestBuilder(HttpClient.Method.POST).body(body).build());
    }

    /**
     * Ends the server session and forgets its cookies; the listeners get a user of no session.
     */
    public void logOutUser() {
        // Sends a DELETE to the same path as opening; cookies are removed and the empty user is
        // set only once the reply completes.
        controller.deleteHttp(SessionController.SESSION_KINDS.CLOSE_SESSION, new HttpRequestBuilder(HttpClient.Method.DELETE).build());
    }

    /**
     * The user's new balance, after a reply that changed it.
     */
    public void updateCurrentUser(int availablePoints) {
        // The id stays the same and only the points change; the listeners still get onUserUpdated.
        setUser(new UserImpl(currentUser.getID(), availablePoints));
    }

    /**
     * Keeps the push switch; enabling starts the registration when no token is stored yet, and
     * otherwise sends the stored token to the server.
     */
    public void setPushNotificationEnabled(boolean enabled, Context context) {
        // The switch is saved first, and disabling does only this, with no call to the server.
        pushPreferences(context).edit().putBoolean(PUSH_ENABLED, enabled).apply();
        if (enabled) {
            // If no token is stored yet, registration starts; otherwise the existing token is sent
            // again.
            if (PushMessageHelper.getRegistrationToken().isEmpty()) {
                PushMessageHelper.registerInBackground();
            } else {
                PushMessageHelper.sendTokenToServer();
            }
        }
    }

    public boolean isPushNotificationEnabled(Context context) {
        return pushPreferences(context).getBoolean(PUSH_ENABLED, false);
    }

    private SharedPreferences pushPreferences(Context context) {
        // A null context falls back to the application context, which setApplicationContext must
        // already have set.
        return (context != null ? context : applicationContext).getSharedPreferences(PUSH_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Sends the device's push token to the server, for the session's user.
     */
    public void updatePushNotificationToken(String token) {
        // The body is a single-entry map, {"token": token}, posted under PUSH_TOKEN; onComplete
        // ignores the reply.
        controller.postHttp(SessionController.SESSION_KINDS.PUSH_TOKEN, new HttpRequestBuilder(HttpClient.Method.POST)
                .body(Collections.singletonMap("token", token)).build());
    }

    /**
     * Fetches the geo events near the location (from the offline URL instead, when one is given)
     * and hands them to the geofence controller.
     */
    public void fetchGeoEventsFromUrl(Location location, int rangeMeters, int eventsCount, String offlineUrl) {
        final HttpRequestBuilder builder = new HttpRequestBuilder(HttpClient.Method.GET);
        // With an offline URL the location is never read, so it may be null; no query parameters
        // are added.
        if (offlineUrl != null) {
            builder.baseURL(offlineUrl);
        } else {
            final Map<String, String> params = new HashMap<>();
            // Locale.US keeps the decimal point a dot on every device; seven decimals turn 52.5
            // into "52.5000000".
            params.put("latitude", String.format(Locale.US, "%.7f", location.getLatitude()));
            params.put("longitude", String.format(Locale.US, "%.7f", location.getLongitude()));
            params.put("range", String.valueOf(rangeMeters));
            params.put("limit", String.valueOf(eventsCount));
            builder.params(params);
        }
        controller.getHttp(SessionController.SESSION_KINDS.GEO_EVENTS, builder.build());
    }

    public void logAction(String action, int count, JSONObject payloads) {
        final Map<String, Object> body = new HashMap<>();
        body.put("action", action);
        body.put("count", count);
        final Map<String, Object> values = new HashMap<>();
        // Null payloads give an empty map, so the body always carries a "payloads" entry; each
        // key's value is copied unchanged.
        if (payloads != null) {
            for (Iterator<String> keys = payloads.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                values.put(key, payloads.opt(key));
            }
        }
        body.put("payloads", values);
        controller.postHttp(SessionController.SESSION_KINDS.LOG_ACTION, new HttpRequestBuilder(HttpClient.Method.POST).body(body).build());
    }

    /**
     * Hits a push's tracking URLs, without waiting for their answers.
     */
    public void trackMessage(String[] urls) {
        // Uses its own client outside SessionController, so these replies never reach onComplete.
        new HttpClientImpl().makeGETRequest(urls);
    }

    private void setUser(final UserImpl user) {
        // The user is replaced before listeners are called, and the callback keeps this exact
        // user, so a later update cannot change what it delivers.
        currentUser = user;
        final ObveFen obveFen = ObveFen.getInstance();
        sessionListenerManager.callListeners(listenerHandler, new SessionListenerCallback("onUserUpdated") {
            @Override
            public void execute(SessionListener listener) {
                listener.onUserUpdated(obveFen, user);
            }

            @Override
            public String log() {
                return "user " + user.getID();
            }
        });
    }

    private void failSession(String message, final int errorCode) {
        // log() reads this field when it runs, so it may show a newer failure message than the one
        // passed in here.
        responseErrorMessage = message;
        final ObveFen obveFen = ObveFen.getInstance();
        sessionListenerManager.callListeners(listenerHandler, new SessionListenerCallback("onSessionFailed") {
            @Override
            public void execute(SessionListener listener) {
                listener.onSessionFailed(obveFen, errorCode);
            }

            @Override
            public String log() {
                return responseErrorMessage;
            }
        });
    }

    /**
     * Session's own server calls, through the RequestProcessor like every controller's.
     */
    private static class SessionController extends BaseController {

        /**
         * Each value selects a URL in baseURL and a branch in onComplete; LOG_ACTION and
         * PUSH_TOKEN have no branch, so their replies are dropped.
         */
        private enum SESSION_KINDS implements RequestProcessor.KINDS {
            OPEN_SESSION, CLOSE_SESSION, LOG_ACTION, PUSH_TOKEN, GEO_EVENTS
        }

        SessionController() {
            super(null);
        }

        @Override
        public boolean deleteHttp(RequestProcessor.KINDS kind, HttpRequest httpRequest) {
            return super.deleteHttp(kind, httpRequest);
        }

        @Override
        public boolean getHttp(RequestProcessor.KINDS kind, HttpRequest httpRequest) {
            return super.getHttp(kind, httpRequest);
        }

        @Override
        public void baseURL(URLBuilder urlBuilder, Map keepAround) {
            // The cast relies on this controller only ever receiving SESSION_KINDS.
            switch ((SESSION_KINDS) urlBuilder.getKind()) {
                case OPEN_SESSION:
                case CLOSE_SESSION:
                    // Opening and closing share this path; the POST or DELETE method tells them
                    // apart.
                    urlBuilder.url(":host/api/v1/apps/:appid/session");
                    break;
                case LOG_ACTION:
                    urlBuilder.url(":host/api/v1/apps/:appid/actions");
                    break;
                case PUSH_TOKEN:
                    urlBuilder.url(":host/api/v1/apps/:appid/push_token");
                    break;
                case GEO_EVENTS:
                    // A "base.url" entry in keepAround replaces the whole path, which is how an
                    // offline URL can take the place of the server's geo_events path.
                    urlBuilder.url(keepAround.containsKey("base.url") ? (String) keepAround.get("base.url")
                            : ":host/api/v1/apps/:appid/geo_events");
                    break;
            }
        }

        @Override
        public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, final HttpResponse response) {
            final Session session = getSession();
            // A missing body is treated as an empty map, so the lookups below cannot fail on null;
            // an empty reply therefore fails OPEN_SESSION.
            final Map body = response.getBodyMap() != null ? response.getBodyMap() : new HashMap();
            final ResultStatus status = new ResultStatus(body);
            switch ((SESSION_KINDS) kind) {
                case OPEN_SESSION:
                    final Object user = body.get("user");
                    // Both a passing status and a "user" map are required. For example,
                    // {"id":123.0,"available_points":50} becomes UserImpl("123", 50) through
                    // makeID and intValue.
                    if (status.checkStatus() && user instanceof Map) {
                        session.setUser(new UserImpl(Util.makeID(((Map) user).get("id")), Util.intValue(((Map) user).get("available_points"), 0)));
                    } else {
                        final Object message = status.errors != null ? status.errors.get("message") : null;
                        // Uses the "message" from the errors if there is one, otherwise "Session
                        // failed"; the reply's HTTP status code becomes the error code.
                        session.failSession(message != null ? message.toString() : "Session failed", response.getStatusCode());
                    }
                    break;
                case CLOSE_SESSION:
                    // Cookies are removed before listeners hear about the user with no session.
                    CookieUtils.removeAllCookies();
                    session.setUser(new UserImpl(null, 0));
                    break;
                case GEO_EVENTS:
                    // Parsing runs on the main looper; the SDK's JSONObject returns null for a
                    // missing array instead of throwing.
                    session.listenerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                GeofenceController.getInstance(session.applicationContext)
                                        .generateEventsList(new com.obvefen.json.JSONObject(response.getContent()));
                            } catch (Exception e) {
                                // Any exception, parse errors included, is only logged along with
                                // the content; no listener is told.
                                Log.e(TAG, "Cannot read the geo events: " + response.getContent(), e);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        /**
         * Only a failed session opening tells the listeners: its request body names the provider.
         */
        @Override
        public void onRequestFailed(ObveFenError error) {
            Log.e(TAG, "Session request failed: " + error);
            // failSession gets code 0 because there is no reply status here.
            if (error.getData() instanceof Map && ((Map) error.getData()).containsKey("provider")) {
                getSession().failSession(error.getMessage(), 0);
            }
        }
    }
}

/*
 * Fetches the user's behavior progress and posts events to the server, turning replies into
 * listener calls. Progress fetches go through this controller directly. Posted events go through
 * an inner EventsProcessor, a second controller that queues events and sends each as its own POST.
 * Both pick their URL in baseURL from keys in the request's keep-around map. A successful progress
 * reply pushes the new available points into the session and the user controller before the
 * listener is called.
 */
package com.obvefen.core.events;

import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.events.EventsManager;
import com.obvefen.api.events.data.EventPostedResponse;
import com.obvefen.api.events.data.ProgressFetchedResponse;
import com.obvefen.api.events.data.events.base.Event;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.api.identity.UserManager;
import com.obvefen.core.Session;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.base.ResultStatus;
import com.obvefen.core.events.data.response.CoreEventPostedResponse;
import com.obvefen.core.events.data.response.CoreProgressFetchedResponse;
import com.obvefen.core.identity.UserController;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;
import com.obvefen.net.s2s.URLBuilder;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class EventsController extends BaseController {

    private static final String TAG = "ObveFen.EventsCtrlr";
    /**
     * Wraps the manager reference so the processor reports through it.
     */
    private FromEventController _processorListener;
    private final EventsProcessor _eventsProcessor;
    //events request variables
    public static final String kEventCampaignID = "campaignID";
    /**
     * Together with kEventCampaignID, these are the keys baseURL looks for in keepAround.
     * kEventCampaignID must stay equal to the literal key used in fetchBehaviorProgress(String).
     */
    public static final String kEventPermalink = "permalink";

    public EventsController(BaseController.CallbackFromController manager) {
        super(manager);
        // get the holder of the manager listener, and attach it to our processor listener
        _processorListener = new FromEventControllerImpl(_managerListener);
        // Must come after _processorListener is set. The EventsProcessor constructor passes
        // controller._processorListener to its base class, so swapping these lines would hand it
        // null.
        _eventsProcessor = new EventsProcessor(this);
    }

    /** basic current behavior progress fetch Event*/
    public ObveFenError fetchBehaviorProgress() {
        // Create HTTP Request based on Query
        getHttp(EVENT_KINDS.FETCH_BEHAVIOR_PROGRESS, new HttpRequestBuilder(HttpClient.Method.GET).build());

        // Always returns null, and results and errors arrive through the listener.
        return null;
    }

    /** basic specific behavior progress fetch Event*/
    public ObveFenError fetchBehaviorProgress(String campaignID) {

        // set keep around with campaign ID
        Map<String, Object> keepAround = new HashMap<String, Object>();
        // The key matches kEventCampaignID, so baseURL routes the request to that campaign's
        // events path. A null campaignID still adds the key, and the path then contains the text
        // "null".
        keepAround.put("campaignID", campaignID);

        // Create HTTP Request based on Query with any keep arounds
        getHttp(EVENT_KINDS.FETCH_BEHAVIOR_PROGRESS, new HttpRequestBuilder(HttpClient.Method.GET).keepAround(keepAround).build());

        return null;
    }

    public ObveFenError postEvent(Event event, EventsManager.WhenToSend when) {

        // Returns the processor's result: a soft network error when the queue cannot be sent now,
        // otherwise null.
        return _eventsProcessor.postEvent(event, when);
    }

    /**
     * The path is chosen from keepAround only, not from the kind, so progress fetches and posted
     * events share the same three paths. A campaign ID wins over a permalink when both are
     * present, so {campaignID: 7, permalink: "p"} gives .../campaigns/7/events.
     */
    @Override
    public void baseURL(URLBuilder builder, Map keepAround) {

        // Point to APP's progress, or specific campaign progress.

        if(keepAround.containsKey(kEventCampaignID)) {

            // /apps/{AppId}/campaigns/{campaignID}/events
            builder.url(String.format(":host/api/v1/apps/:appid/campaigns/%s/events",keepAround.get(kEventCampaignID)));
        }
        else if(keepAround.containsKey(kEventPermalink)) {
            builder.url(String.format(":host/api/v1/apps/:appid/external/campaigns/%s/events",keepAround.get(kEventPermalink)));
        }
        else {
            // /apps/{AppId}/events
            builder.url(":host/api/v1/apps/:appid/events");
        }
    }

    /** a request was good response from server and retrieved! */
    @Override
    public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
        // Determine with the listener who wants to listen
        FromEventController callback = null;

        // The listener is looked up again on every reply, and the reply is dropped if it has gone
        // away.
        if (_managerListener != null && _managerListener.get() != null) {
            callback = (FromEventController) _managerListener.get();
        }

        if (callback != null) {

            try {
                // Get a Map from the JSON string
                Map raw = _gson.fromJson(response.getContent(), Map.class);

                if (raw==null) {
                    callback.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]", response.getContent())));
                } else {
                    ResultStatus status = new ResultStatus(raw);

                    if (status.checkStatus()) {
                        // HERE IS WHERE YOU FIGURE THINGS OUT BASED ON QUERY KIND
                        switch ((EVENT_KINDS) kind) {
                            // Only FETCH_BEHAVIOR_PROGRESS is handled, and any other EVENT_KINDS
                            // value reaches no callback here.
                            case FETCH_BEHAVIOR_PROGRESS:
                                // progress fetch was successful

                                ProgressFetchedResponse result = CoreProgressFetchedResponse.make(raw);

                                // The new point balance is written to the session first. It is
                                // then sent as an "available_points" delta to the user controller,
                                // and only after that is the listener called, so user state is
                                // current when the listener runs.
                                if (result != null) {
                                    // Update Core User with available points,
                                    // and Send Event to listener
                                    Session.getSession().updateCurrentUser(result.getAvailablePoints());
                                    //fire updates!
                                    Map<String,Object> deltas = new HashMap<String, Object>();
                                    deltas.put("available_points", result.getAvailablePoints());
                                    UserManager.getInstance();
                                    UserController.getInstance().updateCurrentUserWithDeltas(deltas);


                                    callback.onEventsResult(result);

                                } else {
                                    callback.onFailure(new ObveFenError(String.format("Didn't get a Result: %s",response.getContent())));
                                }

                                break;
                        }
                    } else {
                        // Code and message are cast to String from the errors map and sent along
                        // with the raw status.
                        Map<String, Object> errors = status.errors;

                        callback.onFailure(new ObveFenError(
                                ObveFenError.Type.ServerError,
                                (String)errors.get("code"),
                                (String)errors.get("message"),
                                status.getRaw()));
                    }
                }
            } catch (Exception e) {
                // Also catches exceptions from the listener or the user updates above, which then
                // become this failure report.
                callback.onFailure(new ObveFenError("Event Response Failed"));
            }
        }
    }

    /** request failed! */
    @Override
    public void onRequestFailed(ObveFenError error) {
        // Determine with the listener who wants to listen
        FromEventController callback = null;

        if (_managerListener != null && _managerListener.get() != null) {
            callback = (FromEventController) _managerListener.get();
        }

        // Transport failures pass through unchanged, including those EventsProcessor forwards
        // here.
        if (callback != null) {
            callback.onFailure(error);
        }
    }

    /**
     * Forwards each call to the manager listener held by the weak reference, and drops it when
     * that listener is gone. That listener must implement FromEventController, or the casts fail.
     */
    private class FromEventControllerImpl implements FromEventController {
        private WeakReference<CallbackFromController> _listener;

        public FromEventControllerImpl(WeakReference<CallbackFromController> listener) {

            _listener = listener;
        }

        @Override
        public void onFailure(ObveFenError error)
        {

            if (_listener != null && _listener.get() != null) {
                _listener.get().onFailure(error);
            }
        }

        @Override
        public void onEventsResult(ProgressFetchedResponse result) {

            if (_listener != null && _listener.get() != null) {
                ((FromEventController) _listener.get()).onEventsResult(result);
            }
        }

        @Override
        public void onEventPosted(EventPostedResponse result) {
            if (_listener != null && _listener.get() != null) {
                ((FromEventController) _listener.get()).onEventPosted(result);
            }
        }
    }

    /**
     * A second controller used only for posting. Its base listener is the wrapper, while URL
     * choice and transport failures are delegated to the owning controller. The event queue lives
     * here, so events that could not be sent wait for a later post.
     */
    private static class EventsProcessor extends BaseController {
        private final String TAG = "ObveFen.EvtProc";
        private final EventsController _controller;

        public EventsProcessor(EventsController controller){
            super(controller._processorListener);
            _controller = controller;
        }

        @Override
        public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
            // Uses the wrapper directly rather than a weak lookup, and the wrapper skips calls
            // once the manager is gone.
            FromEventController callback = _controller._processorListener;

            if (callback != null) {
                try {
                    // Get a Map from the JSON string
                    Map raw = _gson.fromJson(response.getContent(), Map.class);

                    if (raw==null) {
                        callback.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]", response.getContent())));
                    } else {
                        ResultStatus status = new ResultStatus(raw);

                        if (status.checkStatus()) {
                            // HERE IS WHERE YOU FIGURE THINGS OUT BASED ON QUERY KIND

                            switch ((EVENT_KINDS) kind) {
                                // Only POST_EVENT is handled. A null from
                                // CoreEventPostedResponse.make is reported as a failure carrying
                                // the raw body.
                                case POST_EVENT:
                                    // on event posted
                                    EventPostedResponse result = CoreEventPostedResponse.make(raw);
                                    if(result != null) {


                                        callback.onEventPosted(result);
                                    } else {
                                        callback.onFailure(new ObveFenError(String.format("Didn't get a Result: %s",response.getContent())));
                                    }
                                    break;
                            }
                        } else {
                            Map<String, Object> errors = status.errors;

                            callback.onFailure(new ObveFenError(
                                    ObveFenError.Type.ServerError,
                                    (String)errors.get("code"),
                                    (String)errors.get("message"),
                                    status.getRaw()));
                        }
                    }
                } catch (Exception e) {
                    callback.onFailure(new ObveFenError("Event Response Failed"));
                }
            }
        }

        @Override
        public void onRequestFailed(ObveFenError error) {
            this._controller.onRequestFailed(error);
        }

        @Override
        public void baseURL(URLBuilder builder, Map keepAround) {
            this._controller.baseURL(builder,keepAround);
        }

        //event processor variables
        Queue<Event> eventQueue = new LinkedBlockingQueue<Event>();


        /** post event for processing */
        public ObveFenError postEvent(Event event, EventsManager.WhenToSend when) {
            return addEventToQueue(event, when);
        }

        private ObveFenError addEventToQueue(Event event, EventsManager.WhenToSend when) {

            // The event is queued whatever the value of when, and processEventQueue then tries to
            // send everything waiting.
            if (when == EventsManager.WhenToSend.ASAP) {
                // place item in queue
                eventQueue.offer(event);
            } else {
                // place item in queue
                eventQueue.offer(event);
            }

            return processEventQueue();
        }

        /** actual post of event request, it'll grab events on queue*/
        private ObveFenError processEventQueue() {
            ObveFenError error = null;

            // When the network is down nothing is dequeued, so events wait and are all sent by the
            // next call that finds it up. For example, two posts while offline and then one online
            // send three requests, and each offline call returns a soft network error.
            if (RequestProcessor.get().isNetworkUp()) {
                // Get event
                while (!eventQueue.isEmpty()) {
                    // get event
                    Event event = eventQueue.poll();

                    // Build request
                    Map<String, List<Map>> eventsMap = new HashMap<String, List<Map>>();
                    // The body is {"events": {name: items}} with one event per request. The
                    // event's keepAround lets baseURL pick a campaign or permalink path.
                    List<Map> eventItemsList = event.makeItemsList();
                    event.getEventName();
                    eventsMap.put(event.getEventName(), eventItemsList);

                    // "events": {"EVENT_NAME":[ARRAY_OF_ITEMS]}
                    RequestMap requestMap = new RequestMap("events", eventsMap);

                    HttpRequestBuilder builder = new HttpRequestBuilder(HttpClient.Method.POST)
                            .body(requestMap);

                    builder.keepAround(event.keepAround());

                    // post events request
                    RequestProcessor.get().postHttp(EVENT_KINDS.POST_EVENT, this.getClass(), new HttpRequest(builder));
                }
            } else {
                Log.d(TAG,"No Network for Event Queue");
                error = new ObveFenError(
                        ObveFenError.Severity.Soft,
                        ObveFenError.Type.NetworkError,
                        null, "Network is not currently available", null, null, null);
            }

            return error;
        }

        /**
         * A raw HashMap holding the single "events" entry, used as the request body.
         */
        private class RequestMap extends HashMap {
            public RequestMap(String key, Map<String, List<Map>> eventsMap) {
                put(key, eventsMap);
            }
        }
    }

    /** Custom listener that tells .api Manager about completion or failure */
    public interface FromEventController extends BaseController.CallbackFromController {
        void onEventsResult(ProgressFetchedResponse result);
        void onEventPosted(EventPostedResponse result);
    }

    /**
     * This controller's onComplete handles FETCH_BEHAVIOR_PROGRESS, and EventsProcessor handles
     * POST_EVENT.
     */
    public enum EVENT_KINDS implements RequestProcessor.KINDS {
        FETCH_BEHAVIOR_PROGRESS,
        POST_EVENT;
    }
}

/*
 * Sends inbox requests (fetch, state update, create) through the BaseController HTTP helpers and
 * handles their JSON replies in onComplete, choosing a handler by the INBOX_KINDS value each
 * request was tagged with. The public request methods only check their input and queue the call.
 * Results arrive later through the FromInboxController listener, or through onFailure. A local
 * message cache is replaced on every successful fetch and rebuilt from the reply on every
 * successful state update. getInboxMessages reads that cache, dropping it first when the session
 * user has changed.
 */
package com.obvefen.core.inbox;

import android.content.Context;
import android.util.Log;

import com.obvefen.R;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.api.inbox.data.InboxMessage;
import com.obvefen.api.inbox.data.NewInboxMessage;
import com.obvefen.core.Session;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.base.ResultStatus;
import com.obvefen.core.inbox.data.CoreInboxMessage;
import com.obvefen.core.inbox.data.InboxMessageState;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;
import com.obvefen.net.s2s.URLBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InboxController extends BaseController {
    private static final String TAG = "ObveFen.InboxCtrlr";

    /**
     * Cache of the last fetched messages, merged with later state updates. onComplete replaces
     * this reference rather than editing the list, but update replies also call setState on the
     * cached CoreInboxMessage objects themselves.
     */
    private List<InboxMessage> _inboxMessages = new LinkedList<>();
    private Context _sessionContext;

    public InboxController(CallbackFromController manager) {
        super(manager);

        _sessionContext = Session.getSession().getApplicationContext();
    }

    /**
     * Returns an unmodifiable view of the ObveFen Inbox Messages.
     * Returns empty if none or have not yet been fetched
     *
     * @return unmodifiable view of the ObveFen Inbox Messages
     * @see #fetchInboxMessages()
     */
    public List<InboxMessage> getInboxMessages() {
        // Clears the cache when userIsChanged reports a change since updateUserID last ran after a
        // fetch, so a list fetched for one user is not handed out after the user changes.
        if (userIsChanged()) {
            _inboxMessages.clear();
        }

        // The view wraps whichever list the field holds right now. A later fetch or update assigns
        // a new list, so an old view keeps showing the old contents and callers must call again.
        return Collections.unmodifiableList(_inboxMessages);
    }

    /**
     * Will request ObveFen Inbox Messages which will cause a successful follow-up
     * {@link InboxController.FromInboxController#onInboxMessagesFetched(List)} call
     *
     * @return error related to the request of fetching inbox messages
     * @see #getInboxMessages()
     */
    public ObveFenError fetchInboxMessages() {
        // Always returns null here. Every outcome, including transport errors, is reported only
        // later through the listener.
        getHttp(INBOX_KINDS.FETCH_INBOX_MESSAGES, new HttpRequestBuilder(HttpClient.Method.GET).build());
        return null;
    }

    /**
     * Update the state for multiple inbox messages. This method will cause a call to
     * {@link InboxController.FromInboxController#onInboxMessagesStateUpdated(List)} to occur
     *
     * @param state     of inbox messages state to update to
     * @param messageIDs of inbox messages to update
     * @return error related to the request of updating the inbox messages
     * @see com.obvefen.api.inbox.data.InboxMessage.STATE_TYPES
     */
    public ObveFenError updateInboxMessagesState(InboxMessage.STATE_TYPES state, List<String> messageIDs) {
        ObveFenError error = null;

        // An empty list is refused as well as null. In that case no request is sent and the caller
        // gets a ValidationError at once; otherwise the method returns null and the outcome
        // arrives in onComplete.
        if (messageIDs == null || messageIDs.size() == 0) {
            Log.e(TAG, "Failed! Missing Message IDs.");
            error = new ObveFenError(ObveFenError.Type.ValidationError, "missing_message_ids", _sessionContext.getString(R.string.missing_message_ids));
        } else {
            putHttp(INBOX_KINDS.UPDATE_INBOX_MESSAGES, new HttpRequestBuilder(HttpClient.Method.PUT)
                    .body(new UpdateInboxMessages(state, messageIDs))
                    .build());
        }

        return error;
    }

    /**
     * Update the state for a single inbox message. This method will cause a call to
     * {@link InboxController.FromInboxController#onInboxMessagesStateUpdated(List)} to occur
     *
     * @param state          of inbox message state to update to
     * @param inboxMessageID of inbox message to update
     * @return error related to the request of updating the inbox message
     * @see com.obvefen.api.inbox.data.InboxMessage.STATE_TYPES
     */
    public ObveFenError updateInboxMessageState(InboxMessage.STATE_TYPES state, String inboxMessageID) {
        ObveFenError error = null;

        // Only null is checked. The ID is then wrapped in a one-element list, so the PUT body has
        // the same shape as the multi-message update.
        if (inboxMessageID == null) {
            Log.e(TAG, "Failed! Missing Message ID.");
            error = new ObveFenError(ObveFenError.Type.ValidationError, "missing_message_id", _sessionContext.getString(R.string.missing_message_id));
        } else {
            putHttp(INBOX_KINDS.UPDATE_INBOX_MESSAGE, new HttpRequestBuilder(HttpClient.Method.PUT)
                    .body(new UpdateInboxMessages(state, new LinkedList<String>() {{
                        add(inboxMessageID);
                    }}))
                    .build());
        }

        return error;
    }

    /**
     * A null message gives a ValidationError and no request. Otherwise the message is posted as
     * the body, and the created message arrives later through onInboxMessageCreated.
     */
    public ObveFenError createInboxMessage(NewInboxMessage inboxMessage) {
        ObveFenError error = null;

        if (inboxMessage == null) {
            Log.e(TAG, "Failed! No message to create.");
            error = new ObveFenError(ObveFenError.Type.ValidationError, "missing_new_message", _sessionContext.getString(R.string.missing_new_message));
        } else {
            postHttp(INBOX_KINDS.CREATE_INBOX_MESSAGE, new HttpRequestBuilder(HttpClient.Method.POST).body(inboxMessage).build());
        }

        return error;
    }

    @Override
    public void onComplete(final RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
        // Do we have a valid listener to send response to
        FromInboxController listener = null;
        // Without a listener the response is discarded unparsed, so even a successful fetch leaves
        // the cache unchanged.
        if (_managerListener != null && _managerListener.get() != null)
            listener = (FromInboxController) _managerListener.get();

        if (listener != null) {
            try {
                // Parses the whole body as a generic map. Gson gives null for empty content, which
                // is reported as malformed JSON. Any parse or cast error below is caught by the
                // Throwable handler.
                Map<String, Object> raw = _gson.fromJson(response.getContent(), Map.class);
                if (raw == null) {
                    listener.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]", response.getContent()), response));
                } else {
                    ResultStatus status = new ResultStatus(raw);

                    // A failed status skips all kind-specific parsing and goes to the final else,
                    // which reports a ServerError built from the status error maps.
                    if (status.checkStatus()) {
                        if (kind == INBOX_KINDS.FETCH_INBOX_MESSAGES) {
                            FetchInboxMessagesResult result = FetchInboxMessagesResult.make(raw);

                            if (result != null) {
                                // The cache and the recorded user are updated before the listener
                                // runs. The listener receives a copy, so its changes cannot alter
                                // the cache.
                                _inboxMessages = result.messages;        // Set our copy of inbox msgs
                                updateUserID();
                                listener.onInboxMessagesFetched(new ArrayList<>(result.messages));
                            } else {
                                onfail(listener, status.error, status.errors);
                            }
                        } else if (kind == INBOX_KINDS.UPDATE_INBOX_MESSAGES || kind == INBOX_KINDS.UPDATE_INBOX_MESSAGE) {
                            UpdateInboxMessageResult result = UpdateInboxMessageResult.make(raw);

                            // A reply without a messages key leaves result.messages null and is
                            // treated as a failure, which leaves the cache untouched.
                            if (result != null && result.messages != null) {
                                // Update our copy of updated inbox messages
                                Map<String, InboxMessage.STATE_TYPES> stateChanges = new HashMap<>();
                                // If an ID appears twice in the reply, the later entry overwrites
                                // the earlier one, so the last state listed for an ID wins.
                                for (InboxMessageState state : result.messages)
                                    stateChanges.put(state.getID(), state.getState());
                                List<InboxMessage> inboxMessages = new ArrayList<>();
                                // Walks the cache in order, so surviving messages keep their
                                // positions. Example: cache A(new), B(new), C(read) and reply A
                                // read, B deleted, D new give A(read), C(read), then a bare
                                // D(new); B is dropped.
                                for (InboxMessage message : _inboxMessages) {
                                    if (stateChanges.containsKey(message.getID())) {
                                        InboxMessage.STATE_TYPES mods = stateChanges.get(message.getID());
                                        if (mods != InboxMessage.STATE_TYPES.DELETED) {
                                            ((CoreInboxMessage) message).setState(mods);
                                            inboxMessages.add(message);
                                        }
                                        // Removing each matched ID leaves in the map only IDs that
                                        // are not in the cache. Those are appended next, in
                                        // HashMap iteration order rather than reply order.
                                        stateChanges.remove(message.getID());
                                    } else {
                                        inboxMessages.add(message);
                                    }
                                }
                                // IDs that were not in the cache are added at the end as bare
                                // messages that carry only an ID and a state, unless they were
                                // deleted.
                                for (Map.Entry<String, InboxMessage.STATE_TYPES> es : stateChanges.entrySet())
                                    if (es.getValue() != InboxMessage.STATE_TYPES.DELETED)
                                        inboxMessages.add(new CoreInboxMessage(es.getKey(), es.getValue()));
                                _inboxMessages = inboxMessages;

                                // The listener is handed the new cache list itself rather than a
                                // copy, unlike the fetch path.
                                listener.onInboxMessagesStateUpdated(_inboxMessages);
                            } else {
                                onfail(listener, status.error, status.errors);
                            }
                        } else if (kind == INBOX_KINDS.CREATE_INBOX_MESSAGE) {
                            CreateInboxMessagesResult result = CreateInboxMessagesResult.make(raw);

                            if (result != null) {
                                // result.message is null when the reply has no message entry, and
                                // the listener is then called with null. Creating a message never
                                // changes the cache.
                                listener.onInboxMessageCreated(result.message);
                            } else {
                                onfail(listener, status.error, status.errors);
                            }
                        } else {
                            // Reached only when kind is not one of the four INBOX_KINDS constants,
                            // since all four are handled above.
                            listener.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", response.getContent()), response));
                        }
                    } else {
                        // The code and message come only from the errors map, and the raw data
                        // prefers errors over error.
                        Errors errors = new Errors(status.error, status.errors);
                        listener.onFailure(new ObveFenError(ObveFenError.Type.ServerError, errors.getCode(), errors.getMessage(), status.getRaw(), response));
                    }
                }
            } catch (Throwable t) {
                // Any exception from parsing, casting or the listener callbacks themselves ends
                // here. Each is reported as a Hard, Unknown failure that carries the throwable and
                // the response.
                listener.onFailure(new ObveFenError(ObveFenError.Severity.Hard,
                        ObveFenError.Type.Unknown,
                        null,
                        "Inbox Message Response Failed",
                        t,
                        null,
                        response));
            }
        }
    }

    /**
     * Reports a ServerError for a reply whose status passed but whose body gave no result. No
     * response object is attached here, unlike the status-failure path.
     */
    private void onfail(FromInboxController listener, Map<String, Object> error, Map<String, Object> errors) {
        Errors err = new Errors(error, errors);

        listener.onFailure(new ObveFenError(ObveFenError.Type.ServerError,
                err.getCode(),
                err.getMessage(),
                err.getRaw(),
                null));
    }

    @Override
    public void onRequestFailed(ObveFenError error) {
        // Do we have a valid listener to send response to
        FromInboxController listener = null;
        if (_managerListener != null && _managerListener.get() != null)
            listener = (FromInboxController) _managerListener.get();

        if (listener != null) {
            listener.onFailure(error);
        }
    }

    @Override
    public void baseURL(URLBuilder builder, Map map) {
        // Set initial URL
        switch ((INBOX_KINDS) builder.getKind()) {
            // All four kinds share one path and differ only in HTTP method and body. The cast
            // above throws ClassCastException for a kind that is not an INBOX_KINDS value.
            case FETCH_INBOX_MESSAGES:
            case UPDATE_INBOX_MESSAGE:
            case UPDATE_INBOX_MESSAGES:
            case CREATE_INBOX_MESSAGE:
                builder.url(":host/api/v1/apps/:appid/messages");
                break;
        }
    }

    /**
     * Inbox Response listener callback methods
     */
    public interface FromInboxController extends CallbackFromController {
        /**
         * Receives a copy of the newly cached list after a successful fetch.
         */
        void onInboxMessagesFetched(List<InboxMessage> inboxMessages);

        /**
         * Receives the whole merged cache, not just the changed messages, with deleted messages
         * already removed.
         */
        void onInboxMessagesStateUpdated(List<InboxMessage> inboxMessages);

        /**
         * May receive null when the reply has no message entry.
         */
        void onInboxMessageCreated(InboxMessage inboxMessage);
    }

    /**
     * Tags each request so that onComplete can choose the parser and baseURL can set the path. The
     * two update kinds are handled the same way.
     */
    public enum INBOX_KINDS implements RequestProcessor.KINDS {
        FETCH_INBOX_MESSAGES,
        UPDATE_INBOX_MESSAGES,
        UPDATE_INBOX_MESSAGE,
        CREATE_INBOX_MESSAGE
    }

    /**
     * Inbox Controller Dtos
     */
    private static class FetchInboxMessagesResult {
        private final List<InboxMessage> messages = new LinkedList<>();
        private final Map pagination;
        private final Map extras;

        public FetchInboxMessagesResult(Map raw) {
            // A missing messages key makes this loop throw, which onComplete's catch then reports;
            // make guards only against a null map.
            for (Map map : ((List<Map>) raw.get("messages")))
                messages.add(CoreInboxMessage.make(map));
            // Only pagination is removed, so extras is an unmodifiable view of the remaining
            // top-level keys, which still include messages.
            pagination = (Map) raw.remove("pagination");
            extras = Collections.unmodifiableMap(raw);
        }

        public static FetchInboxMessagesResult make(Map raw) {
            return raw == null ? null : new FetchInboxMessagesResult(raw);
        }

        public List<InboxMessage> getInboxMessages() {
            return new ArrayList<>(messages);
        }
    }

    // Request body for state updates, serialized by Gson
    private class UpdateInboxMessages {
        /**
         * Holds one entry per given ID, in the order given, each paired with the same state;
         * duplicate IDs are kept.
         */
        private final List<InboxMessageState> messages = new ArrayList<>();

        public UpdateInboxMessages(InboxMessage.STATE_TYPES state, List<String> messageIDs) {
            for (String messageID : messageIDs) {
                messages.add(new InboxMessageState(state, messageID));
            }
        }
    }

    private class UpdateInboxMessage {
        final InboxMessageState message;

        public UpdateInboxMessage(InboxMessage.STATE_TYPES state, String inboxMessageID) {
            message = new InboxMessageState(state, inboxMessageID);
        }
    }

    private static class UpdateInboxMessageResult {
        private List<InboxMessageState> messages;

        public UpdateInboxMessageResult(Map raw) {
            // messages stays null when the key is absent, which lets onComplete report the reply
            // as a failure.
            if (raw.containsKey("messages")) {
                messages = new LinkedList<>();
                for (Map message : ((List<Map>) raw.remove("messages"))) {
                    messages.add(InboxMessageState.make(message));
                }
            }
        }

        public static UpdateInboxMessageResult make(Map raw) {
            return raw == null ? null : new UpdateInboxMessageResult(raw);
        }
    }

    private static class CreateInboxMessagesResult {
        private final InboxMessage message;

        public CreateInboxMessagesResult(Map raw) {
            // make returns null when there is no message key, so message may be null.
            message = CoreInboxMessage.make((Map) raw.remove("message"));
        }

        public static CreateInboxMessagesResult make(Map raw) {
            return raw == null ? null : new CreateInboxMessagesResult(raw);
        }
    }

    private static class Errors {
        private final Map<String, Object> error;
        private final Map<String, Object> errors;

        public Errors(Map<String, Object> error, Map<String, Object> errors) {
            this.error = error;
            this.errors = errors;
        }

        /**
         * Reads only the errors map. If that map is null or lacks the key, the fixed fallback text
         * is used even when error holds data.
         */
        public String getCode() {
            return errors == null || errors.get("code") == null ? "Unknown code" : (String) errors.get("code");
        }

        public String getMessage() {
            return errors == null || errors.get("message") == null ? "UNKNOWN issue" : (String) errors.get("message");
        }

        /**
         * Example: with errors null and error present, the code is "Unknown code", the message is
         * "UNKNOWN issue", and the raw data is error.
         */
        public Map<String, Object> getRaw() {
            return errors != null ? errors : error;
        }
    }
}

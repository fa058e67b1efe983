/*
 * Reads and replaces the current user's tags on the server's tags endpoint. fetchUserTags queues a
 * GET, and updateUserTags queues a POST whose body carries the tag list plus, when positive, a
 * time-to-live in seconds; both return null at once. onComplete takes the tags map out of a
 * successful reply and passes it to onUserTagsFetched or onUserTagsUpdated. Missing tags, failed
 * statuses and exceptions go to onFailure instead.
 */
package com.obvefen.core.identity;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.base.ResultStatus;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;
import com.obvefen.net.s2s.URLBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserTagsController extends BaseController {

    /**
     * Both kinds share one path in baseURL and differ only by HTTP method.
     */
    public enum User_KINDS implements RequestProcessor.KINDS {
        FETCH_TAGS,
        UPDATE_TAGS
    }

    private static final String TAG = "ObveFen.UserTagsCtrlr";

    public interface FromUserTagsController extends CallbackFromController {
        void onUserTagsFetched(Map tags);
        void onUserTagsUpdated(Map tags);
    }

    public UserTagsController(CallbackFromController manager) {
        super(manager);
    }

    public ObveFenError fetchUserTags() {
        getHttp(User_KINDS.FETCH_TAGS,
                new HttpRequestBuilder(HttpClient.Method.GET)
                        .build());

        return null;
    }

    /**
     * A ttlSeconds above zero selects the body with a ttl field; for example, 3600 sends the tags
     * plus ttl 3600. Zero or any negative value sends the tags alone. The list is stored as given.
     */
    public ObveFenError updateUserTags(List<String> currentUserTags, long ttlSeconds) {

        if (ttlSeconds > 0L) {
            postHttp(User_KINDS.UPDATE_TAGS,
                    new HttpRequestBuilder(HttpClient.Method.POST)
                            .body(new UpdateUserTagsRequestWithTTL(currentUserTags, ttlSeconds))
                            .build());
        } else {
            postHttp(User_KINDS.UPDATE_TAGS,
                    new HttpRequestBuilder(HttpClient.Method.POST)
                            .body(new UpdateUserTagsRequest(currentUserTags))
                            .build());
        }
        return null;
    }

    @Override
    public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
        // The listener is looked up once per completion; if it is gone, nothing is reported.
        FromUserTagsController callbacks = null;
        if (_managerListener != null && _managerListener.get() != null) {
            callbacks = (FromUserTagsController)_managerListener.get();
        }
        if (callbacks != null) {
            try {
                // Empty content parses to null and is reported as malformed; content that is not a
                // JSON object throws and is caught below.
                Map<String, Object> map = _gson.fromJson(response.getContent(), Map.class);
                if(map == null) {
                    callbacks.onFailure(
                            new ObveFenError(
                                    String.format(
                                            Locale.getDefault(),
                                            "Malformed Json returned: [%s]",
                                            response.getContent()),
                                    response));
                } else {
                    ResultStatus resultStatus = new ResultStatus(map);
                    // A successful reply must carry a non-empty tags map. A reply with "tags": {}
                    // or no tags entry at all is reported as a failure, not as an empty result.
                    if (resultStatus.checkStatus() && kind == User_KINDS.FETCH_TAGS) {
                        // remove detaches the tags entry from the response map before it is handed
                        // to the listener.
                        Map tags = (Map)map.remove("tags");
                        if (tags != null && tags.size() != 0) {
                            callbacks.onUserTagsFetched(tags);
                        } else {
                            callbacks.onFailure(
                                    new ObveFenError(String.format("Didn't get a Result: %s",
                                            response.getContent()), response));
                        }
                    } else if (resultStatus.checkStatus() && kind == User_KINDS.UPDATE_TAGS) {
                        Map tags = (Map)map.remove("tags");
                        if (tags != null && tags.size() != 0) {
                            callbacks.onUserTagsUpdated(tags);
                        } else {
                            callbacks.onFailure(
                                    new ObveFenError(String.format("Didn't get a Result: %s",
                                            response.getContent()), response));
                        }
                    } else {
                        // A failed status, or a successful one for a kind not handled above, lands
                        // here as a ServerError built from the errors map.
                        final UserErrors errors =
                                new UserErrors(resultStatus.error, resultStatus.errors);
                        callbacks.onFailure(new ObveFenError(
                                ObveFenError.Type.ServerError,
                                errors.getCode(),
                                errors.getMessage(),
                                errors.getRaw(),
                                response
                        ));
                    }
                }
            } catch (Exception e) {
                // JSON, cast and listener exceptions are all reported the same way.
                callbacks.onFailure(new ObveFenError("User Response Failed", e));
            }
        }
    }

    @Override
    public void onRequestFailed(ObveFenError error) {
        FromUserTagsController callbacks = null;
        if (_managerListener != null && _managerListener.get() != null) {
            callbacks = (FromUserTagsController) _managerListener.get();
        }
        if (callbacks != null) {
            callbacks.onFailure(error);
        }
    }

    @Override
    public void baseURL(URLBuilder builder, Map uriParams) {
        // Only the two tag kinds get a path; any other kind leaves the URL unset.
        if (builder.getKind().equals(User_KINDS.FETCH_TAGS) ||
                builder.getKind().equals(User_KINDS.UPDATE_TAGS)) {
            builder.url(":host/api/v1/apps/:appid/tags");
        }
    }

    /**
     * Holds the tag list and ttl that become the request body when ttlSeconds is positive.
     */
    private class UpdateUserTagsRequestWithTTL {
        private List<String> tags;
        private long ttl;

        private UpdateUserTagsRequestWithTTL(List<String> currentUserTags, long ttlSeconds) {
            this.tags = currentUserTags;
            this.ttl = ttlSeconds;
        }
    }

    /**
     * Body used when no positive ttl is given; it has no ttl field at all, rather than a zero one.
     */
    private class UpdateUserTagsRequest {
        private List<String> tags;

        private UpdateUserTagsRequest(List<String> currentUserTags) {
            this.tags = currentUserTags;
        }
    }

    /**
     * Finds a displayable code and message in the errors map, defaulting to "Unknown code" and
     * "UNKNOWN issue". getRaw prefers errors over error.
     */
    private static class UserErrors {

        private final Map<String, Object> error;
        private final Map<String, Object> errors;

        public UserErrors(Map<String, Object> error, Map<String, Object> errors) {
            this.error = error;
            this.errors = errors;
        }

        public String getCode() {
            return (errors == null ||
                    errors.get("code") == null) ?
                    "Unknown code" : (String) errors.get("code") ;
        }

        public String getMessage() {
            if (errors != null) {
                if (errors.get("message") != null) {
                    return (String) errors.get("message");
                } else if (errors.get("user") != null) {
                    if (((Map<String, Object>) errors.get("user")).get("base") != null) {
                        return (String) ((Map<String, Object>) errors.get("user")).get("base");
                    }
                }
            }
            return "UNKNOWN issue";
        }

        public Map<String, Object> getRaw() {
            return errors != null ? errors : error;
        }
    }
}

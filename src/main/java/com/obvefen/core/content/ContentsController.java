/*
 * Requests content items from the server and turns the replies into listener calls. Each fetch
 * method builds a GET request tagged with a CONTENT_KINDS value and stores any path id in the
 * request's keep-around map. baseURL reads that kind and map to choose the endpoint path, so the
 * keys "id" and "externalID" must match on both sides. onComplete parses the JSON reply into a
 * map, checks its status and builds the result with CoreContentResponse, and failures reach the
 * same listener through onFailure.
 */
package com.obvefen.core.content;

import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.content.data.Content;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.base.ResultStatus;
import com.obvefen.core.content.data.CoreContent;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;
import com.obvefen.net.s2s.URLBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContentsController extends BaseController {

    private static final String TAG = "ObveFen.ContentContrlr";

    public ContentsController(CallbackFromController manager) {
        super(manager);
    }

    /** basic content fetches */
    public ObveFenError fetchContents(String placement, int limit, int page) {

        // Always returns null, so problems reach the caller only through the listener. A null
        // placement, or a limit or page of zero or less, leaves that parameter out, so
        // fetchContents(null, 0, 2) sends only full_data, locale and page=2.
        Map<String, String> params = new HashMap<String, String>() {{
            put("full_data","true");
            put("locale", getLocaleString());
        }};

        if (placement != null) {
            params.put("placement", placement);
        }

        if (limit > 0) {
            params.put("limit", String.valueOf(limit));
        }

        if (page > 0) {
            params.put("page", String.valueOf(page));
        }
        getHttp(CONTENT_KINDS.FETCH_CONTENTS, new HttpRequestBuilder(HttpClient.Method.GET).params(params).build());

        return null;
    }

    /** fetch single content using content id*/
    public ObveFenError fetchSingleContent(final String id) {
        ObveFenError error = null;

        // A null id is reported through the return value, not the listener, and no request is
        // sent.
        if (id == null) {
            Log.e(TAG, "Failed! Please make sure to provide an ID!");
            error = new ObveFenError(ObveFenError.Type.ValidationError, ObveFenError.contentNoContentID, "Missing ID");
        } else {

            // The id goes in keepAround rather than params because baseURL formats it into the
            // path, giving .../internal/contents/{id}.
            Map<String, String> params = new HashMap<String, String>() {{
                put("locale", getLocaleString());
            }};

            // set keep around with ID
            Map<String, Object> keepAround = new HashMap<String, Object>() {{
                put("id", id);
            }};

            // Create HTTP Request based on Query
            getHttp(CONTENT_KINDS.FETCH_SINGLE_CONTENT, new HttpRequestBuilder(HttpClient.Method.GET)
                    .params(params).keepAround(keepAround).build());
        }

        return error;
    }

    public ObveFenError fetchSingleContentWithExternalID(final String externalID) {
        ObveFenError error = null;
        // Same flow as fetchSingleContent, but the value is stored under "externalID", which
        // baseURL formats into the external contents path.
        if (externalID==null) {
            error = new ObveFenError(ObveFenError.Type.ValidationError,ObveFenError.contentNoExternalID,"Missing External ID");
        } else {

            Map<String, String> params = new HashMap<String, String>() {{
                put("locale",getLocaleString());
            }};

            Map<String, Object> keepAround = new HashMap<String, Object>() {{
                put("externalID", externalID);
            }};

            getHttp(CONTENT_KINDS.FETCH_SINGLE_EXTERNAL_CONTENT, new HttpRequestBuilder(HttpClient.Method.GET)
                    .params(params).keepAround(keepAround).build());
        }

        return error;
    }

    @Override
    public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
        FromContentController callback = null;

        // The listener is looked up again on every reply. If the manager has gone away, the reply
        // is dropped without any callback.
        if (_managerListener != null && _managerListener.get() != null) {
            callback = (FromContentController) _managerListener.get();
        }

        if (callback != null) {

            try {
                // Get a Map from the JSON string
                Map raw = _gson.fromJson(response.getContent(), Map.class);

                // Gson returns null for an empty body, so that case is reported as malformed JSON.
                if (raw==null) {
                    callback.onFailure(new ObveFenError(
                            String.format(Locale.getDefault(),
                                    "Malformed Json returned: [%s]",
                                    response.getContent()),
                            response
                    ));
                } else {
                    // checkStatus on the parsed body picks the branch. A false result is turned
                    // into a server error built from the status's error maps.
                    ResultStatus status = new ResultStatus(raw);

                    if (status.checkStatus()) {
                        // HERE IS WHERE YOU FIGURE THINGS OUT BASED ON CONTENT KIND

                        if (kind == CONTENT_KINDS.FETCH_CONTENTS) {
                            // getContents never returns null. With no "contents" key it yields an
                            // empty list, so the listener gets that empty list and a placement
                            // that is null when the reply lacks one.
                            CoreContentResponse result = CoreContentResponse.make(raw);

                            List<Content> contents = result.getContents();
                            String placement  = result.getPlacement();

                            if (contents != null) {
                                callback.onContentsFetched(contents, placement);
                            }
                            else
                            {
                                callback.onFailure(new ObveFenError(
                                        String.format("Cannot get contents from result %s",
                                                response.getContent()),
                                        response
                                ));
                            }
                        } else if (kind == CONTENT_KINDS.FETCH_SINGLE_CONTENT ||
                            kind == CONTENT_KINDS.FETCH_SINGLE_EXTERNAL_CONTENT) {
                            // Both single-content kinds parse the reply the same way. A reply
                            // without a "content" key leaves content null and becomes a failure.
                            CoreContentResponse result = CoreContentResponse.make(raw);

                            Content content = result.getContent();
                            if (content != null) {

                                callback.onSingleContentFetched(content);

                            }
                            else
                            {
                                callback.onFailure(new ObveFenError(
                                        String.format("Cannot get single content from result %s",
                                                response.getContent()),response
                                ));
                            }
                        }

                    } else
                    {
                        // Errors prefers the "errors" map for code, message and raw data, and
                        // falls back to fixed text when that map or its entries are missing.
                        Errors errors = new Errors(status.error, status.errors);
                        callback.onFailure(new ObveFenError(
                                ObveFenError.Type.ServerError,
                                errors.getCode(),
                                errors.getMessage(),
                                errors.getRaw(),
                                response
                        ));
                    }
                }
            } catch (Exception e) {
                // Also catches exceptions thrown by the listener's own success callbacks and bad
                // casts such as a non-string "placement". Each then produces this one generic
                // failure.
                callback.onFailure(new ObveFenError(
                        "Content Response Failed!",response)
                );
            }
        }
    }

    @Override
    public void onRequestFailed(ObveFenError error) {
        // Determine with the listener who wants to listen
        FromContentController callback = null;

        if (_managerListener != null && _managerListener.get() != null) {
            callback = (FromContentController) _managerListener.get();
        }

        // Transport failures are passed on unchanged, and are dropped when the listener is gone.
        if (callback != null) {
            callback.onFailure(error);
        }
    }

    @Override
    public void baseURL(URLBuilder builder,Map keepAround) {

        // Kinds other than these three leave the builder's URL unset. The ":host" and ":appid"
        // tokens stay in the template as written.
        if (builder.getKind().equals(CONTENT_KINDS.FETCH_CONTENTS)){

            // GET  /apps/{AppId}/contents
            builder.url(":host/api/v1/apps/:appid/contents");
        }

        else if(builder.getKind().equals(CONTENT_KINDS.FETCH_SINGLE_CONTENT)){
            // GET  /apps/{AppId}/internal/contents/{id}
            builder.url(String.format(":host/api/v1/apps/:appid/internal/contents/%s",
                    keepAround.get("id")));
        }

        else if(builder.getKind().equals(CONTENT_KINDS.FETCH_SINGLE_EXTERNAL_CONTENT)){
            // GET  /apps/{AppId}/external/contents/{externalID}
            builder.url(String.format(":host/api/v1/apps/:appid/external/contents/%s",
                    keepAround.get("externalID")));
        }
    }

    // Listener for use with Controller
    public interface FromContentController extends BaseController.CallbackFromController {
        void onContentsFetched(List<Content> contents, String placement);
        void onSingleContentFetched(Content content);
    }

    /**
     * Tags each request so onComplete and baseURL can tell the three fetches apart.
     */
    public enum CONTENT_KINDS implements RequestProcessor.KINDS {
        FETCH_CONTENTS,
        FETCH_SINGLE_CONTENT,
        FETCH_SINGLE_EXTERNAL_CONTENT,
    }

    private static class Errors {

        private final Map<String, Object> error;

        private final Map<String, Object> errors;

        public Errors(Map<String, Object> error, Map<String, Object> errors) {
            this.error = error;
            this.errors = errors;
        }

        public String getCode() {
            // Example: errors {"code":"E1"} with no message gives code "E1" and message "UNKNOWN
            // issue". A non-string code throws ClassCastException, which onComplete catches.
            return errors != null && errors.get("code") != null ? (String) errors.get("code") : "Unknown code";
        }

        public String getMessage() {
            return errors != null && errors.get("message") != null ? (String) errors.get("message") : "UNKNOWN issue";
        }

        public Map<String, Object> getRaw() {
            // Returns errors when present, otherwise error, which may also be null.
            return errors != null ? errors : error;
        }
    }

    private static class CoreContentResponse {
        public Content content;
        public String placement;
        public List<Content> contents;

        /**
         * Consumes keys from the reply map. A "content" key wins over "contents", so a reply with
         * both fills only content and leaves contents null.
         */
        public CoreContentResponse(Map raw) {

            // If response includes a key with 'content', that means we are looking at a single content object.
            if(raw.containsKey("content")) {

                content = CoreContent.make((Map)raw.remove("content"));

                // If response includes a key with 'contents', that means we are looking at an array.
            } else if(raw.containsKey("contents")) {

                List<Map> contentsList = (List) raw.remove("contents");

                contents = new LinkedList<>();
                // Each element goes through CoreContent.make, so a null element becomes a null
                // entry. A non-map element throws, and onComplete catches it.
                for(Map c : contentsList ) {
                    contents.add(CoreContent.make(c));
                }
            }

            if(raw.containsKey("placement")) {
                placement = (String)raw.remove("placement");
            }
        }

        private List<Content> getContents() {
            // Returns a new list each call, so the listener can change it without touching this
            // object.
            return this.contents != null ? new ArrayList<>(this.contents) : new ArrayList<Content>();
        }

        private Content getContent() {
            return this.content;
        }

        private String getPlacement() {
            return this.placement;
        }

        public static CoreContentResponse make(Map raw) {
            return raw == null ? null : new CoreContentResponse(raw);
        }
    }
}

/*
 * Fetches campaign feed messages from the server and turns the JSON reply into FeedMessage objects
 * for the manager that created the controller. fetchFeedMessages sends a GET with a locale
 * parameter to the path from baseURL; onComplete parses the body with Gson, checks its status
 * through ResultStatus, and walks campaigns, then tiles, building one CoreFeedMessage per tile.
 * Malformed JSON, a non-ok status, a missing result and any thrown exception are reported to the
 * listener's onFailure. It also runs a message's action, opening a full-screen portal for messages
 * whose action maps to FULL_SCREEN.
 */
package com.obvefen.core.campaign;

import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.campaign.data.FeedMessage;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.core.Session;
import com.obvefen.core.Util;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.base.ResultStatus;
import com.obvefen.core.campaign.data.CoreFeedMessage;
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

public class CampaignsController extends BaseController {

    private static final String TAG = "ObveFen.CampContrlr";

    /**
     * The manager passed to the constructor must implement this, since onComplete and
     * onRequestFailed cast the listener to it.
     */
    public interface FromCampaignController extends BaseController.CallbackFromController {
        void onFeedMessagesFetched(List<FeedMessage> campaigns);
    }

    private static class Errors {
        private final Map<String, Object> error;
        private final Map<String, Object> errors;

        public Errors (Map<String, Object> error, Map<String, Object> errors) {
            this.error = error;
            this.errors = errors;
        }

        /**
         * Code and message are read from the errors map only; when it is null or lacks the key,
         * the placeholder text is returned.
         */
        public String getCode() {
            return (this.errors != null && this.errors.get("code") != null) ? (String)this.errors.get("code") : "Unknown code";
        }

        public String getMessage() {
            return  (this.errors != null && this.errors.get("message") != null) ? (String)this.errors.get("message") : "UNKNOWN issue";
        }

        public Map<String, Object>  getRaw() {
            return this.errors != null ? this.errors
                    : this.error;
        }
    }

    /* Gets converted from json to a campaigns object or one of these. */
    private static class ICampaign {
        /**
         * Never null; filled once in the constructor.
         */
        List<FeedMessage> tiles = new LinkedList<>();

        private ICampaign(List raw) {
            for(Object t: raw) {
                // Each element must be a Map, otherwise the cast throws and onComplete reports a
                // generic failure; a null element yields a null entry.
                tiles.add(CoreFeedMessage.make( (Map)t));
            }
        }

        public List<FeedMessage> getFeedMessages() {
            // Returns a fresh copy, so callers cannot alter the parsed list.
            return this.tiles != null ? new ArrayList<>(this.tiles) : new ArrayList<FeedMessage>();
        }

        public static ICampaign make(List raw) {
            return raw == null ? null: new ICampaign(raw);
        }
    }

    /* Gets converted from json to a Result object which may have a campaign in it. */
    private static class CampaignResult {
        final ICampaign campaigns;

        public CampaignResult(Map raw) {

            // Removes tiles from the campaigns map; with no tiles, campaigns is null and
            // getFeedMessages returns an empty list rather than failing.
            campaigns = ICampaign.make((List)raw.remove("tiles"));

        }

        public List<FeedMessage> getFeedMessages() {
            return this.campaigns != null ?
                    this.campaigns.getFeedMessages() : new ArrayList<FeedMessage>();
        }

        public static CampaignResult make(Map raw) {
            return raw == null? null: new CampaignResult(raw);
        }
    }

    public CampaignsController(CallbackFromController manager) {
        super(manager);
    }

    public ObveFenError fetchFeedMessages(Locale locale) {
        // A null locale falls back to the session's custom locale, then to Util.getLocale(); the
        // locale map entry holds null when neither is found.
        if(locale == null)
            locale = Session.getSession().getCustomLocale()!= null ? Session.getSession().getCustomLocale()
                : Util.getLocale();
        final String localeString = (locale !=null ? Util.getCustomLocale(locale) : null);

        getHttp(CAMPAIGN_KINDS.FETCH_CAMPAIGNS, new HttpRequestBuilder(HttpClient.Method.GET)
                .params(new HashMap<String, String>() {{ put("locale", localeString);}})
                .build());

        return null;
    }

    @Override
    public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {

        final FromCampaignController fromController;
        // The listener may already be gone; then the response is dropped without any callback.
        if ( _managerListener != null && _managerListener.get() != null)
            fromController = (FromCampaignController)_managerListener.get();
        else
            fromController = null;

        if (fromController != null) {
            try {
                // Gson decodes the body into a Map; a null result is reported as malformed JSON.
                final Map raw = _gson.fromJson(response.getContent(), Map.class);
                if (raw == null) {
                    fromController.onFailure(new ObveFenError(String.format(Locale.getDefault(),
                            "Malformed Json returned: [%s]", response.getContent()), response)) ;
                } else {
                    // ResultStatus removes status, error and errors from raw, leaving only the
                    // payload keys.
                    ResultStatus resultStatus = new ResultStatus(raw);

                    //  See if the Response Status is okay.
                    if (resultStatus.checkStatus()) {
                         // Only FETCH_CAMPAIGNS is handled; an ok response of any other kind
                         // produces no callback.
                         if (kind == CAMPAIGN_KINDS.FETCH_CAMPAIGNS) {

                            // Example: {"status":"ok","campaigns":{"tiles":[{...},{...}]}} yields
                            // two FeedMessages, {"status":"ok","campaigns":{}} yields an empty
                            // list, and with no campaigns key the result is null and onFailure is
                            // called.
                            final CampaignResult result = CampaignResult.make((Map) raw.remove("campaigns"));
                            if (result != null) {
                                final List<FeedMessage> campaigns = result.getFeedMessages();
                                fromController.onFeedMessagesFetched(campaigns);
                            } else {
                                fromController.onFailure(new ObveFenError(String.format(Locale.US,
                                        "Didn't get a Result: [%s]", response.getContent()), response));
                            }
                        }
                    } else {
                        // A reply without status lands here too, with both maps null, so the error
                        // carries "Unknown code" and "UNKNOWN issue".
                        Errors e = new Errors(resultStatus.error, resultStatus.errors);
                        fromController.onFailure(new ObveFenError(ObveFenError.Type.ServerError,
                                e.getCode(), e.getMessage(), resultStatus.getRaw(), response));
                    }
                }

            } catch (Exception e) {
                // Covers Gson syntax errors and ClassCastException from an unexpected JSON shape,
                // as well as anything thrown by the listener's callback.
                fromController.onFailure(new ObveFenError("Campaign Response Failed!", response));
            }
        }

    }

    @Override
    public void onRequestFailed(ObveFenError error) {
        final FromCampaignController fromController;
        if ( _managerListener != null && _managerListener.get() != null)
            fromController = (FromCampaignController)_managerListener.get();
        else
            fromController = null;

        if (fromController != null) {

            // Passes the processor's error on unchanged when the listener is still reachable.
            fromController.onFailure(error);
        }

    }

    @Override
    public void baseURL(URLBuilder urlBuilder, Map keepAround) {
        // Fixed path for every request of this controller; the :host and :appid tokens are handed
        // to URLBuilder as written.
        urlBuilder.url(":host/api/v1/apps/:appid/campaigns.json");
    }

    public ObveFenError executeMessageAction(String messageId, int requestCode) {

        /* Find the message by ID and run its action. */
        List<FeedMessage> feeds = ObveFen.getInstance().getCampaignsManager().getFeedMessages();
        // Looks up the manager's current feed list by message ID and runs the first match; returns
        // null when the list is null, empty or has no match.
        if (feeds != null && feeds.size() > 0) {
            for(FeedMessage aMessage : feeds)  {
                if (aMessage.getMessageID().equals(messageId)) {
                    return executePendingMessage(aMessage, requestCode);
                }
            }
        }

        return null;
    }

    public ObveFenError executePendingMessage(FeedMessage message, int requestCode) {
        // Delegates with the action type and URL read from the message's template.
        return executePendingMessage(message.getActionType(), message.getActionURL(), requestCode);
    }
    private ObveFenError executePendingMessage(FeedMessage.MessageActionType actionType, String url, int requestCode) {

        ObveFenError error = null;
        // Only FULL_SCREEN does anything: it opens the PORTAL activity with the URL and request
        // code, or returns a noUrlSpecified error when the URL is null; a null or any other action
        // type returns null with no effect.
        if (actionType != null) {
            switch (actionType) {
                case FULL_SCREEN:
                    if (url != null) {
                        ObveFen.getInstance().presentActivity(ObveFen.ActivityType.PORTAL, url, requestCode);
                    } else {
                        error = new ObveFenError(ObveFenError.Type.ServerError, ObveFenError.noUrlSpecified, "Need a URL for Full Screen");
                    }
                default:
                    break;
            }

        }

        return error;
    }

    /**
     * Currently only fetch campaigns is supported.
     */
    public enum CAMPAIGN_KINDS implements RequestProcessor.KINDS {
        /**
         * The only kind this controller sends and the one onComplete dispatches on.
         */
        FETCH_CAMPAIGNS,
    }
}

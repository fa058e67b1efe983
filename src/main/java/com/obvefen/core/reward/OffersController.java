/*
 * Fetches the app's reward offers for a locale and hands them to a manager listener. fetchOffers
 * builds a GET request tagged FETCH_OFFER and passes it to the base controller's getHttp.
 * onComplete, called with the reply, decodes the JSON and checks the result status. It then either
 * delivers the parsed offer list through onOfferFetched or reports an ObveFenError through
 * onFailure. Errors given to onRequestFailed are forwarded unchanged, and baseURL supplies the
 * offers endpoint path.
 */
package com.obvefen.core.reward;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.api.reward.data.offer.Offer;
import com.obvefen.core.Session;
import com.obvefen.core.Util;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.base.ResultStatus;
import com.obvefen.core.reward.data.offer.CoreOffer;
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

/**
 * <p/>
 * Expected use from manager classes, on {@link #fetchOffers(Locale)} complete,
 * {@link com.obvefen.core.reward.OffersController.FromOfferController#onOfferFetched(java.util.List)}
 * is called.
 * <p/>
 * If there is any errors received during the request,
 * {@link com.obvefen.core.base.BaseController.CallbackFromController#onFailure(com.obvefen.api.ObveFenError)}
 * is called.
 */
public class OffersController extends com.obvefen.core.base.BaseController {

    private static final String TAG = "ObveFen.OfferCtrlr";

    /**
     * The single request kind; onComplete parses offers only when the kind it receives is
     * FETCH_OFFER.
     */
    public enum OFFER_KINDS implements RequestProcessor.KINDS {
        FETCH_OFFER
    }

    public interface FromOfferController extends CallbackFromController {

        /**
         * Downloaded a list of offer instances
         *
         * @param offers A list of offer instances
         */
        void onOfferFetched(List<Offer> offers);
    }

    public OffersController(BaseController.CallbackFromController manager) {
        super(manager);
    }

    /**
     * Always returns null. A null locale falls back first to the session's custom locale and then
     * to Util.getLocale(); if both are null, the params map gets a null value under "locale".
     */
    public ObveFenError fetchOffers(Locale locale) {
        if (locale == null) {
            if (Session.getSession().getCustomLocale() != null) {
                locale = Session.getSession().getCustomLocale();
            } else {
                locale = Util.getLocale();
            }
        }

        final String finalLocaleString = locale != null ? Util.getCustomLocale(locale) : null;

        Map<String, String> params = new HashMap<>();
        params.put("locale", finalLocaleString);
        HttpRequest request = new HttpRequestBuilder(HttpClient.Method.GET)
                .params(params)
                .build();

        getHttp(OFFER_KINDS.FETCH_OFFER, request);

        return null;
    }

    @Override
    public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
        // The manager must implement FromOfferController, because this cast runs before the try
        // block and any other listener type throws out of this method. With no live listener the
        // response is dropped.
        FromOfferController callback = null;
        if (_managerListener != null && _managerListener.get() != null) {
            callback = (FromOfferController) _managerListener.get();
        }

        if (callback != null) {
            try {
                // Gson returns null for empty content, which is handled below; content that is not
                // a JSON object throws and ends in the catch block as "Offer Response Failed".
                Map map = _gson.fromJson(response.getContent(), Map.class);
                if (map == null) {  // We don't have a JSON response....
                    callback.onFailure(
                            new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]", response.getContent()), response));
                } else {
                    ResultStatus result = new ResultStatus(map);
                    if (result.checkStatus()) {
                        if (kind == OFFER_KINDS.FETCH_OFFER) {
                            // OfferResult.make removes the "offers" array from the map; if that
                            // key is absent, the loop in OfferResult meets a null list and throws
                            // NullPointerException, and the catch reports the failure.
                            OfferResult offerResult = OfferResult.make(map);
                            if (offerResult != null) {
                                List<Offer> offers = offerResult.getOffers();
                                callback.onOfferFetched(offers);
                            } else {
                                callback.onFailure(new ObveFenError(String.format(Locale.US,
                                        "Didn't get a Result: [%s]", response.getContent()), response));
                            }
                        }
                    } else {
                        // Error code and message fall back to "Unknown code" and "UNKNOWN issue";
                        // the raw map prefers the errors map over the single error map.
                        Errors errors = new Errors(result.error, result.errors);
                        callback.onFailure(new ObveFenError(ObveFenError.Type.ServerError,
                                errors.getCode(),
                                errors.getMessage(),
                                errors.getRaw(),
                                response));
                    }
                }
            } catch (Exception e) {
                callback.onFailure(new ObveFenError("Offer Response Failed", e));
            }
        }
    }

    @Override
    public void onRequestFailed(ObveFenError e) {
        FromOfferController callback = null;
        if (_managerListener != null && _managerListener.get() != null) {
            callback = (FromOfferController) _managerListener.get();
        }

        if (callback != null) {
            callback.onFailure(e);
        }
    }

    @Override
    public void baseURL(URLBuilder urlBuilder, Map params) {
        urlBuilder.url(":host/api/v1/apps/:appid/offers");
    }

    /**
     * Turns the decoded offers array, a list of maps, into CoreOffer objects in the same order.
     */
    private static class OfferResult {
        final List<CoreOffer> offers;

        public OfferResult(List<Map> arrayList) {
            offers = new LinkedList<>();
            for (Map m : arrayList)
                offers.add(CoreOffer.make(m));
        }

        public List<Offer> getOffers() {
            // Returns a fresh ArrayList on each call, so the callback may change its list without
            // touching the stored offers.
            return offers != null ? new ArrayList<Offer>(offers) : new ArrayList<Offer>();
        }

        public static OfferResult make(Map map) {
            return map == null ? null : new OfferResult((List<Map>) map.remove("offers"));
        }
    }

    private static class Errors {
        private final Map<String, Object> error;
        private final Map<String, Object> errors;

        public Errors(Map<String, Object> error, Map<String, Object> errors) {
            this.error = error;
            this.errors = errors;
        }

        public String getCode() {
            return errors != null && errors.get("code") != null ? (String) errors.get("code") : "Unknown code";
        }

        public String getMessage() {
            // Uses containsKey, so a message key present with a null value returns null rather
            // than the fallback text.
            return errors != null && errors.containsKey("message") ? (String) errors.get("message") : "UNKNOWN issue";
        }

        public Map<String, Object> getRaw() {
            return errors != null ? errors : error;
        }
    }
}

/*
 * Builds loyalty card HTTP requests and turns the server's JSON replies into typed results for a
 * listener. Each public method either returns an ObveFenError for bad input without sending
 * anything, or hands a request tagged with a CARD_LINKING_KINDS value to a BaseController helper
 * and returns null. baseURL maps each kind to its endpoint path. onComplete parses a response body
 * into a map, checks its status and branches by kind to the FromCardLinkingController obtained
 * from _managerListener. The private nested classes unpack reply maps and shape the link request
 * body.
 */
package com.obvefen.core.loyaltycard;

import android.content.Context;
import android.util.Log;

import com.obvefen.R;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.api.loyaltycard.data.LoyaltyCard;
import com.obvefen.api.loyaltycard.data.LoyaltyCardTransaction;
import com.obvefen.api.loyaltycard.data.Retailer;
import com.obvefen.core.Session;
import com.obvefen.core.Util;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.base.ResultStatus;
import com.obvefen.core.loyaltycard.data.CoreLoyaltyCard;
import com.obvefen.core.loyaltycard.data.CoreLoyaltyCardTransaction;
import com.obvefen.core.loyaltycard.data.CoreRetailer;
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

public class LoyaltyCardsController extends BaseController {

    private static final String TAG = "ObveFen.CardCtrlr";

    private ObveFen obveFen;

    /**
     * Application context taken at construction; used only to load localized validation messages.
     */
    private Context _sessionContext;

    public LoyaltyCardsController(BaseController.CallbackFromController manager) {
        super(manager);
        _sessionContext = Session.getSession().getApplicationContext();
        obveFen = ObveFen.getInstance();
    }

    /*****************************************************
     *
     * Public Interface
     *
     *****************************************************/

    /**
     * Make a request to the ObveFen servers to get the list of all retailers.
     *
     * @param zip_code Zip code for location
     * @return a ObveFenError to indicate any issues.
     */
    public ObveFenError fetchRetails(String zip_code) {

        // A null zip skips validation and sends no zip parameter; an empty string still goes to
        // Util.isZipCodeValid and, if accepted, is also sent without the parameter.
        if (zip_code == null || Util.isZipCodeValid(zip_code)) {
            final HttpRequestBuilder builder = new HttpRequestBuilder(HttpClient.Method.GET);
            if (zip_code != null && !zip_code.isEmpty()) {
                // Double-brace initialization: an anonymous HashMap subclass holding the single
                // zip entry.
                builder.params(new HashMap<String, String>() {{
                    put("zip", zip_code);
                }});
            }

            getHttp(CARD_LINKING_KINDS.FETCH_RETAILER, builder.build());
            // Null only means the input passed validation; the outcome reaches the listener later
            // through onComplete or onRequestFailed.
            return null;
        } else {
            Log.e(TAG, "Failed! Please include a valid zip code.");
            return new ObveFenError(ObveFenError.Type.ValidationError, "invalid_zip_code", _sessionContext.getString(R.string.invalid_zip_code));
        }
    }

    /**
     * Make a request to the ObveFen servers to get all the cards that are linked to a specific user.
     *
     * @return a ObveFenError to indicate any issues.
     */
    public ObveFenError fetchLinkedCards() {

        // A plain GET with no parameters; the path comes from baseURL for FETCH_CARDS.
        getHttp(CARD_LINKING_KINDS.FETCH_CARDS, new HttpRequestBuilder(HttpClient.Method.GET).build());
        return null;
    }

    /**
     * Make a request to the ObveFen servers to link a card to a user.
     *
     * @param loyalty_card_number Number of the loyalty card to link.
     * @param retailer_id Id of the Retailer to link with.
     * @return a ObveFenError to indicate any issues.
     */
    public ObveFenError linkLoyaltyCard(String loyalty_card_number, String retailer_id) {

        // The card number is checked before the retailer id, so when both are missing the error
        // returned is invalid_card_number.
        if (loyalty_card_number != null && !loyalty_card_number.isEmpty()) {
            if (retailer_id != null && !retailer_id.isEmpty()) {
                // The body is a LinkCard object, nesting card_number and retailer_id under a
                // loyalty_card field.
                postHttp(CARD_LINKING_KINDS.LINK_CARD, new HttpRequestBuilder(HttpClient.Method.POST)
                        .body(new LinkCard(loyalty_card_number, retailer_id))
                        .build());
                return null;
            } else {
                Log.e(TAG, "Failed! Please make sure to provide valid retailer ID.");
                return new ObveFenError(ObveFenError.Type.ValidationError, "invalid_retailer_id", _sessionContext.getString(R.string.invalid_retailer_id));
            }
        } else {
            Log.e(TAG, "Failed! Please make sure to provide valid card number.");
            return new ObveFenError(ObveFenError.Type.ValidationError, "invalid_card_number", _sessionContext.getString(R.string.invalid_card_number));
        }
    }

    /**
     * Make a request to the ObveFen servers to unlink a card from a user.
     *
     * @param card_id Card Id to unlink.
     * @return a ObveFenError to indicate any issues.
     */
    public ObveFenError unlinkLoyaltyCard(final String card_id) {
        if (card_id != null && !card_id.isEmpty()) {

            // The card id is not sent as a parameter; it travels in keepAround so baseURL can put
            // it in the path, e.g. card id 42 gives a path ending in loyalty_links/42.
            deleteHttp(CARD_LINKING_KINDS.UNLINK_CARD,
                    new HttpRequestBuilder(HttpClient.Method.DELETE)
                            .keepAround(new HashMap<String, Object>() {{
                                put("card.id", card_id);
                            }})
                            .build());

            return null;
        } else {
            Log.e(TAG, "Failed! Please make sure to provide valid card ID.");
            // A missing card id reuses the invalid_card_number code and message.
            return new ObveFenError(ObveFenError.Type.ValidationError,
                    "invalid_card_number", _sessionContext.getString(R.string.invalid_card_number));
        }
    }

    /**
     * Make a request to the ObveFen servers to fetch loyalty transactions for the user.
     *
     * @param limit Maximum number of loyalty transactions to return.
     * @param page Page number used for pagination.
     * @return a ObveFenError to indicate any issues.
     */
    public ObveFenError fetchCardTransactions(int limit, int page) {

        Map<String, String> params = new HashMap<String, String>();
        // A zero or negative limit or page is left out rather than sent; e.g. limit 20 with page 0
        // sends only limit=20.
        if (limit > 0) {
            params.put("limit", String.valueOf(limit));
        }
        if (page > 0) {
            params.put("page", String.valueOf(page));
        }

        getHttp(CARD_LINKING_KINDS.FETCH_TRANSACTIONS,
                new HttpRequestBuilder(HttpClient.Method.GET).params(params).build());
        
        return null;
    }


    /*****************************************************
     *
     * RequestProcessor Methods Implemented
     *
     *****************************************************/

    @Override
    public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {

        // Without a listener the response is ignored and never parsed. Otherwise the body becomes
        // a map, ResultStatus decides success, and the branch is chosen by kind; any parse or cast
        // failure below lands in the catch.
        FromCardLinkingController callback = null;
        if (_managerListener != null && _managerListener.get() != null) {
            callback = (FromCardLinkingController) _managerListener.get();
        }

        if (callback != null) {
            try {

                // Gson returns null for an empty body, which is reported here as malformed JSON
                // instead of throwing.
                Map raw = _gson.fromJson(response.getContent(), Map.class);
                if (raw == null) {
                    callback.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]", response.getContent()), response));
                    return;
                }

                // The result parsers below call remove on this map, so each branch consumes keys
                // from the reply.
                ResultStatus resultStatus = new ResultStatus(raw);
                if (resultStatus.checkStatus()) {
                    if (kind == CARD_LINKING_KINDS.FETCH_RETAILER) {

                        // raw is non-null here, so make returns a result; a reply without a
                        // retailers list throws inside the constructor and is reported by the
                        // catch.
                        FetchRetailersResult result = FetchRetailersResult.make(raw);
                        if (result != null) {
                            // Copying into a new ArrayList widens the parsed CoreRetailer list to
                            // List<Retailer> for the callback.
                            callback.onRetailersFetched(new ArrayList<Retailer>(result.retailers));
                        } else {
                            callback.onFailure(new ObveFenError(String.format(Locale.US, "Didn't get a Result: [%s]", response.getContent()), response));
                        }
                    } else if (kind == CARD_LINKING_KINDS.LINK_CARD) {
                        LinkCardResult result = LinkCardResult.make(raw);
                        if (result != null) {
                            // Only the new card's id is passed on; a reply without a loyalty_card
                            // map makes this lookup throw, which the catch reports.
                            callback.onLoyaltyCardLinked(result.loyalty_card.id);
                        } else {
                            callback.onFailure(new ObveFenError(String.format(Locale.US, "Didn't get a Result: [%s]", response.getContent()), response));
                        }
                    } else if (kind == CARD_LINKING_KINDS.UNLINK_CARD) {
                        // Unlink success carries no data beyond the passed status check.
                        callback.onLoyaltyCardUnlinked();
                    } else if (kind == CARD_LINKING_KINDS.FETCH_CARDS) {
                        FetchCardResult result = FetchCardResult.make(raw);
                        if (result != null) {
                            callback.onLoyaltyCardsFetched(new ArrayList<LoyaltyCard>(result.loyalty_cards));
                        } else {
                            callback.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", response.getContent()), response));
                        }
                    } else if (kind == CARD_LINKING_KINDS.FETCH_TRANSACTIONS) {

                        // A reply without loyalty_transactions throws while building the result
                        // and is reported through the catch.
                        FetchTransactionsResult result = FetchTransactionsResult.make(raw);
                        // The listener receives its own copy of the parsed list, as for retailers and cards.
                        callback.onLoyaltyCardTransactionsFetched(new ArrayList<LoyaltyCardTransaction>(result.getTransactions()));
                    }
                } else {
                    // A failed status becomes a ServerError whose code and message come from the
                    // errors map, e.g. errors {code: "x", message: "y"} gives code x and message
                    // y; missing entries fall back to the defaults in Errors.
                    Errors errors = new Errors(resultStatus.error, resultStatus.errors);
                    callback.onFailure(new ObveFenError(ObveFenError.Type.ServerError, errors.getCode(), errors.getMessage(), resultStatus.getRaw(), response));
                }
            } catch (Throwable t) {
                // Also catches exceptions thrown by the listener's own callbacks above, so a
                // throwing callback is followed by an onFailure call.
                callback.onFailure(new ObveFenError(ObveFenError.Severity.Hard, ObveFenError.Type.Unknown, null, "Loyalty card Response Failed", t, null, response));
            }
        }
    }

    private void onfail(FromCardLinkingController callback, Map<String, Object> error, Map<String, Object> errors) {
        Errors err = new Errors(error, errors);
        callback.onFailure(new ObveFenError(ObveFenError.Type.ServerError, err.getCode(), err.getMessage(), err.getRaw(), null));
    }


    @Override
    public void onRequestFailed(ObveFenError error) {
        // Request-level failures are passed to the listener unchanged, with no parsing.
        FromCardLinkingController callback = null;
        if (_managerListener != null && _managerListener.get() != null) {
            callback = (FromCardLinkingController) _managerListener.get();
        }

        if (callback != null) {
            callback.onFailure(error);
        }
    }

    @Override
    public void baseURL(URLBuilder builder, Map keepAround) {
        // Paths keep the :host and :appid placeholders as written; LINK_CARD and FETCH_CARDS share
        // one path and differ only by HTTP method.
        if (builder.getKind().equals(CARD_LINKING_KINDS.FETCH_RETAILER)) {
            builder.url(":host/api/v1/apps/:appid/loyalty_retailers");
        } else if (builder.getKind().equals(CARD_LINKING_KINDS.LINK_CARD)) {
            builder.url(":host/api/v1/apps/:appid/loyalty_links");
        } else if (builder.getKind().equals(CARD_LINKING_KINDS.FETCH_CARDS)) {
            builder.url(":host/api/v1/apps/:appid/loyalty_links");
        } else if (builder.getKind().equals(CARD_LINKING_KINDS.UNLINK_CARD)) {
            // The id comes from the keepAround map filled by unlinkLoyaltyCard; a kind outside
            // these five leaves the builder untouched.
            String cardId = (String) keepAround.get("card.id");
            builder.url(String.format(":host/api/v1/apps/:appid/loyalty_links/%s", cardId));
        } else if (builder.getKind().equals(CARD_LINKING_KINDS.FETCH_TRANSACTIONS)) {
            builder.url(":host/api/v1/apps/:appid/loyalty_transactions");
        }
    }

    /*****************************************************
     *
     * LoyaltyCardsController Specific Types, methods, inner classes and public static final fields.
     *
     *****************************************************/

    // ------------------- Public interfaces ---------------------------

    public interface FromCardLinkingController extends CallbackFromController {

        /**
         * Receives the id of the newly linked card, read from the reply's loyalty_card.id.
         */
        void onLoyaltyCardLinked(String cardId);

        void onLoyaltyCardTransactionsFetched(List<LoyaltyCardTransaction> transactions);

        /**
         * Called with no data once an unlink reply passes the status check.
         */
        void onLoyaltyCardUnlinked();

        void onRetailersFetched(List<Retailer> retailers);

        void onLoyaltyCardsFetched(List<LoyaltyCard> loyaltyCards);
    }

    /**
     * Each value tags a request so baseURL and onComplete pick the matching path and parser.
     */
    public enum CARD_LINKING_KINDS implements RequestProcessor.KINDS {
        FETCH_RETAILER,
        LINK_CARD,
        FETCH_CARDS,
        UNLINK_CARD,
        FETCH_TRANSACTIONS
    }

    // ------------------- End Public interfaces ---------------------------

    // ----------------------- Http Response types ---------------------

    private static class FetchRetailersResult {
        /**
         * One CoreRetailer per map in the reply's retailers list, in list order.
         */
        private final List<CoreRetailer> retailers = new LinkedList<CoreRetailer>();

        private final Map<String, Object> data;

        public FetchRetailersResult(Map raw) {

            // remove both reads and strips the key from the caller's map; a missing retailers key
            // makes this loop throw.
            for (Object _retailer : (List) raw.remove("retailers")) {
                retailers.add(CoreRetailer.make((Map) _retailer));
            }
            // The map under the data key, or null when the reply has none.
            data = (Map<String, Object>) raw.remove("data");
        }

        public List<Retailer> getRetailers() {
            return new ArrayList<Retailer>(retailers);
        }

        static FetchRetailersResult make(Map raw) {
            return raw == null ? null : new FetchRetailersResult(raw);
        }
    }

    /**
     * Wraps the error and errors maps of a failed reply and derives a code, message and raw map
     * from them, preferring errors.
     */
    private static class Errors {

        private final Map<String, Object> error;
        private final Map<String, Object> errors;

        public Errors(Map<String, Object> error, Map<String, Object> errors) {
            this.error = error;
            this.errors = errors;
        }

        public String getCode() {
            // Falls back to "Unknown code" when errors or its code entry is missing; a non-string
            // code throws ClassCastException.
            return errors != null && errors.get("code") != null ? (String) errors.get("code") : "Unknown code";
        }

        public String getMessage() {
            // message takes precedence over loyalty_card; with neither, or with errors null, the
            // result is "UNKNOWN issue". The error map is never consulted here.
            if (errors != null) {
                String msg = null;
                if (errors.get("message") != null) {
                    msg = (String) errors.get("message");
                } else if (errors.get("loyalty_card") != null) {
                    msg = "";
                    Map<?, ?> card = (Map<?, ?>) errors.get("loyalty_card");
                    for (Map.Entry<?, ?> entry : card.entrySet()) {
                        // Joins each loyalty_card field as key and value in the map's iteration
                        // order; e.g. {card_number: "is invalid", retailer: "missing"} yields "
                        // card_number is invalid, retailer missing", with a leading space.
                        msg += String.format("%s %s %s", msg.length() > 0 ? "," : "", entry.getKey(), entry.getValue());
                    }
                }
                if (msg != null) {
                    return msg;
                }
            }

            return "UNKNOWN issue";
        }

        public Map<String, Object> getRaw() {
            // errors when present, otherwise error, which may itself be null.
            return errors != null ? errors : error;
        }
    }

    private static class FetchCardResult {
        /**
         * One CoreLoyaltyCard per map in the reply's loyalty_cards list.
         */
        final List<CoreLoyaltyCard> loyalty_cards = new LinkedList<CoreLoyaltyCard>();

        public FetchCardResult(Map raw) {

            // A missing loyalty_cards key makes this loop throw.
            for (Object _card : (List) raw.remove("loyalty_cards")) {
                Map card = (Map) _card;
                loyalty_cards.add(CoreLoyaltyCard.make(card));
            }
        }

        public static FetchCardResult make(Map raw) {
            return raw == null ? null : new FetchCardResult(raw);
        }
    }

    private static class LinkCardResult {
        /**
         * Holds the linked card's fields; onComplete reads only id.
         */
        private static class ILoyaltyCard {
            final String id;

            @SuppressWarnings("unused")
            private final String card_number;

            @SuppressWarnings("unused")
            private final Retailer retailer;

            public ILoyaltyCard(Map raw) {
                // id and card_number are removed from the card map and passed through Util.makeID,
                // while retailer is read without removing it.
                id = Util.makeID(raw.remove("id"));
                card_number = Util.makeID(raw.remove("card_number"));
                retailer = CoreRetailer.make((Map) raw.get("retailer"));
            }

            public static ILoyaltyCard make(Map raw) {
                return raw == null ? null : new ILoyaltyCard(raw);
            }
        }

        final ILoyaltyCard loyalty_card;
        @SuppressWarnings("unused")
        private final Map extras;

        public LinkCardResult(Map raw) {
            // loyalty_card is null when the reply has no loyalty_card map, since make returns null
            // for null input.
            loyalty_card = ILoyaltyCard.make((Map) raw.get("loyalty_card"));
            // A read-only view of the whole reply map, whose nested loyalty_card map has already
            // lost id and card_number.
            extras = Collections.unmodifiableMap(raw);

        }

        public static LinkCardResult make(Map raw) {
            return raw == null ? null : new LinkCardResult(raw);
        }
    }

    private static class FetchTransactionsResult {

        /**
         * One CoreLoyaltyCardTransaction per map in the reply's loyalty_transactions list.
         */
        final List<LoyaltyCardTransaction> transactions = new LinkedList<LoyaltyCardTransaction>();

        public FetchTransactionsResult(Map raw) {

            for (Object _transaction : (List) raw.remove("loyalty_transactions")) {
                Map transaction = (Map) _transaction;
                transactions.add(CoreLoyaltyCardTransaction.make(transaction));
            }
        }

        public static FetchTransactionsResult make(Map raw) {
            return raw == null ? null : new FetchTransactionsResult(raw);
        }

        public List<LoyaltyCardTransaction> getTransactions() {
            // Returns the internal list itself; onComplete copies it before handing it to the
            // listener.
            return transactions;
        }
    }

    // ----------------------- End Http Response types ---------------------

    // ----------------------- Start Request types ---------------------

    private class LinkCard {

        /**
         * Request body for LINK_CARD: a loyalty_card object holding card_number and retailer_id.
         */
        final LoyaltyCardsFetch loyalty_card;

        public LinkCard(String loyalty_card_number, String retailer_id) {
            loyalty_card = new LoyaltyCardsFetch(loyalty_card_number, retailer_id);
        }

        private class LoyaltyCardsFetch {
            private final String card_number;
            @SuppressWarnings("unused")
            private final String retailer_id;

            public LoyaltyCardsFetch(String loyalty_card_number, String retailer_id) {
                card_number = loyalty_card_number;
                this.retailer_id = retailer_id;
            }
        }
    }

    // ----------------------- End Request types ---------------------

}

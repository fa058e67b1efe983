/*
 * Fetches a user's points transactions page by page and keeps them in a cached list.
 * fetchTransactions builds the query parameters and sends a GET request through the base
 * controller. The response arrives in onComplete, which parses the JSON into a map, turns it into
 * a TransactionResult, replaces or extends the cached list, then calls onTransactionsFetched. The
 * cursor from each successful page is stored, and fetchMoreTransactions sends it back to get the
 * next page. Transport failures, failed statuses, malformed JSON and exceptions thrown while
 * parsing all reach the listener's onFailure.
 */
package com.obvefen.core.transaction;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.api.transaction.data.Transaction;
import com.obvefen.core.Session;
import com.obvefen.core.Util;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.base.ResultStatus;
import com.obvefen.core.transaction.data.CoreTransaction;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;
import com.obvefen.net.s2s.URLBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TransactionsController extends BaseController {

    /**
     * onComplete and onRequestFailed cast the manager listener to this type, so that listener must
     * implement it. hasMore is true when the fetched page came with a non-null cursor.
     */
    public interface FromTransactionController extends CallbackFromController {

        void onTransactionsFetched(List<Transaction> transactions, boolean hasMore);

    }

    private static final String TAG = "ObveFen.TransCtrlr";

    public enum TRANSACTION_KINDS implements RequestProcessor.KINDS {
        FETCH_TRANSACTIONS
    }

    /**
     * getCode and getMessage read only the errors map and fall back to fixed text when that map or
     * its entry is null; getRaw returns errors when present, otherwise error.
     */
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
            return errors != null && errors.get("message") != null ? (String) errors.get("message") : "UNKNOWN issue";
        }

        public Map<String, Object> getRaw() {
            return errors != null ? errors : error;
        }

    }

    /**
     * The result of a points/transactions request
     */
    private static class TransactionResult {

        private final String cursor;

        private final List<Transaction> transactions;

        /**
         * Removes cursor and transactions from the map and converts each transaction entry with
         * CoreTransaction.make. If the transactions key is absent, the loop throws
         * NullPointerException, which the catch in onComplete reports as a failure.
         */
        public TransactionResult(Map<String, Object> values) {
            transactions = new LinkedList<>();

            cursor = (String) values.remove("cursor");

            for (Map<String, Object> transaction : (List<Map<String, Object>>) values.remove("transactions")) {
                transactions.add(CoreTransaction.make(transaction));
            }
        }

        public static TransactionResult make(Map<String, Object> values) {
            return values == null ? null : new TransactionResult(values);
        }

        public List<Transaction> getTransactions() {
            // Returns a new ArrayList, so the list handed to the listener is separate from the
            // controller's cached list.
            return transactions != null ? new ArrayList<>(transactions) : new ArrayList<Transaction>();
        }

        public String getCursor() {
            return cursor;
        }
    }

    /**
     * Pages gathered so far. It is cleared when a request without a cursor succeeds, or when
     * getTransactions sees a user change.
     */
    private List<Transaction> _latestTransactions = new ArrayList<>();

    /**
     * Cursor from the last successful page; null when that page came without one.
     */
    private String cursor;

    public TransactionsController(CallbackFromController manager) {
        super(manager);
    }

    /**
     * Sends no dates, a limit of -1 (so no limit parameter is added) and the stored cursor. If the
     * stored cursor is null, the request carries no cursor, and its result replaces the cached
     * list as a first page would.
     */
    public ObveFenError fetchMoreTransactions() {
        return this.fetchTransactions(null, null, -1, getCursor());
    }

    public ObveFenError fetchTransactions(Date start, Date end, int limit, String cursor) {
        HashMap<String, String> params = new HashMap<>();
        Locale userLocale = null;
        // A custom locale set on the session takes priority over Util.getLocale.
        if (Session.getSession().getCustomLocale() != null) {
            userLocale = Session.getSession().getCustomLocale();
        } else {
            userLocale = Util.getLocale();
        }
        String localeString = Util.getCustomLocale(userLocale);
        params.put("locale", localeString);
        if (start != null) {
            // Dates are sent in the form Date.toString produces, with no other formatting.
            params.put("start_date", start.toString());
        }
        if (end != null) {
            params.put("end_date", end.toString());
        }
        // Zero or negative limits leave the parameter out; this is how the -1 from
        // fetchMoreTransactions means no limit.
        if (limit > 0) {
            params.put("limit", String.valueOf(limit));
        }
        if (cursor != null) {
            params.put("cursor", cursor);
        }

        // The outcome reaches the listener through onComplete or onRequestFailed, not through the
        // return value, which is null in every case.
        getHttp(TRANSACTION_KINDS.FETCH_TRANSACTIONS, new HttpRequestBuilder(HttpClient.Method.GET).params(params).build());

        return null;
    }

    @Override
    public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
        FromTransactionController listener = null;
        if (_managerListener != null && _managerListener.get() != null) {
            listener = (FromTransactionController) _managerListener.get();
        }

        // Without a listener the response is never parsed, so neither the cached list nor the
        // cursor changes.
        if (listener != null) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> values = _gson.fromJson(response.getContent(), Map.class);
                // A null parse result is reported as malformed JSON, with the raw content in the
                // message.
                if (values == null) {
                    // Failed...
                    listener.onFailure(new ObveFenError(String.format(Locale.getDefault(),
                            "Malformed Json returned: [%s]", response.getContent()), response));
                } else {
                    ResultStatus result = new ResultStatus(values);

                    if (result.checkStatus()) {
                        if (kind == TRANSACTION_KINDS.FETCH_TRANSACTIONS) {
                            TransactionResult tres = TransactionResult.make(values);

                            if (tres != null) {
                                // Success.
                                updateUserID();
                                // The listener gets the copy for just this page, while the same
                                // elements are also appended to the cached list.
                                List<Transaction> transactions = tres.getTransactions();
                                // A request sent without a cursor starts again from the first
                                // page, so its page replaces the list; a later page extends it.
                                if (request.getParams() == null || !request.getParams().containsKey("cursor")) {
                                    this._latestTransactions.clear();
                                }
                                this._latestTransactions.addAll(transactions);
                                // A null cursor here makes hasMore false, and the next
                                // fetchMoreTransactions then starts again from the first page.
                                this.cursor = tres.cursor;
                                listener.onTransactionsFetched(transactions, this.cursor != null);
                            } else {
                                // Failure.
                                final Errors errors = new Errors(result.error, result.errors);
                                listener.onFailure(new ObveFenError(ObveFenError.Type.ServerError, errors.getCode(),
                                        errors.getMessage(), errors.getRaw(), response));
                            }
                        }
                    } else {
                        // Note that true request failures will not hit this block and will instead hit onRequestFailed.
                        final Errors errors = new Errors(result.error, result.errors);
                        // Unlike the failure branch above, the raw map sent here comes from
                        // result.getRaw() rather than Errors.getRaw().
                        listener.onFailure(new ObveFenError(ObveFenError.Type.ServerError, errors.getCode(),
                                errors.getMessage(), result.getRaw(), response));
                    }
                }
            } catch (Exception e) {
                // Any exception during parsing or conversion, such as a ClassCastException from a
                // cursor that is not a string, becomes a generic failure wrapping that exception.
                listener.onFailure(new ObveFenError("Transaction Response Failed", e));
            }
        }
    }

    @Override
    public void onRequestFailed(ObveFenError error) {
        FromTransactionController listener = null;
        if (_managerListener != null && _managerListener.get() != null) {
            listener = (FromTransactionController) _managerListener.get();
        }

        // Transport failures go to the listener unchanged; the cache and cursor are untouched.
        if (listener != null) {
            listener.onFailure(error);
        }
    }

    @Override
    public void baseURL(URLBuilder builder, Map keepAround) {
        // Every request from this controller targets this templated path; fetchTransactions adds
        // only query parameters.
        builder.url(":host/api/v1/apps/:appid/points/transactions");
    }

    public String getCursor() {
        return this.cursor;
    }

    public List<Transaction> getTransactions() {
        // Returns the live cached list, not a copy. When userIsChanged reports true, the list is
        // emptied first, so transactions cached before that change are not returned.
        if (userIsChanged()) {
            this._latestTransactions.clear();
        }
        return this._latestTransactions;
    }

}

package com.obvefen.api.transaction;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.transaction.data.Transaction;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.transaction.TransactionsController;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Master class for interacting with user transaction services.
 *
 * After executing one of the action methods, manager will return callback to
 * provided {@link TransactionsListener} with processed data from server.
 * Callbacks are posted through the manager's handler.
 *
 * @see TransactionsListener
 * @see Transaction
 * 
 */
public class TransactionsManager extends BaseManager implements TransactionsController.FromTransactionController {

    private static final String TAG = "ObveFen.Transaction";

    /**
     * Created on the first getInstance() call and never reset, so all callers share one controller
     * and its fetched batches.
     */
    private static TransactionsManager instance = null;

    /**
     * The manager passes itself as the controller's callback target, which is why it implements
     * FromTransactionController.
     */
    private final TransactionsController _transactionController = new TransactionsController(this);

    /**
     * Retrieves an instance of the manager.
     * @return Current manager instance
     */
    public static TransactionsManager getInstance() {
        if (instance == null) {
            instance = new TransactionsManager();
        }

        return instance;
    }

    /**
     * The constructor is private so getInstance() is the only way to obtain a manager.
     */
    private TransactionsManager() {
        super();
    }

    /**
     * Retrieves current user's transactions from server without date range or limit.
     *
     * The transactions list can be retrieved by calling getTransactions() method after
     * fetching is finished ({@link TransactionsListener#onTransactionsFetched(List, boolean)}).
     *
     * If there are more transactions to fetch, call fetchMoreTransactions().
     *
     * @return An error if occurred, or null if all well
     * @see #getTransactions()
     * @see #fetchMoreTransactions()
     */
    public ObveFenError fetchTransactions() {
        // Null dates and a limit of -1 stand for no date range and no batch limit.
        return this.fetchTransactions(null, null, -1);
    }

    /**
     * Retrieves transactions for given period of time.
     *
     * @param startDate Define starting date for fetching (users activity)
     * @param endDate Define ending date for limiting fetch (users activity)
     * @param limit Number of transactions for a batch
     * @return An error if occurred, or null if all well
     * @see #getTransactions()
     * @see TransactionsListener#onTransactionsFetched(List, boolean)
     */
    public ObveFenError fetchTransactions(Date startDate, Date endDate, int limit) {
        // Starts a new query. fetchMoreTransactions() continues whichever query was started most
        // recently.
        return this._transactionController.fetchTransactions(startDate, endDate, limit, null);
    }

    /**
     * Fetches more transactions related to current fetching query.
     * This method may be called when {@link TransactionsListener#onTransactionsFetched(List, boolean)}
     * returned "hasMore" value true.
     *
     * @return An error if occurred, or null if all well
     */
    public ObveFenError fetchMoreTransactions() {
        // Meant for use after onTransactionsFetched reported hasMore as true.
        return this._transactionController.fetchMoreTransactions();
    }

    /**
     * Retrieves transactions list from currently fetched batches.
     *
     * @return An unmodifiable list of transactions
     */
    public List<Transaction> getTransactions() {
        // Callers cannot modify the controller's list through the returned list.
        return Collections.unmodifiableList(this._transactionController.getTransactions());
    }

    /**
     * Reposts the controller's result onto the handler. hasMore is passed through unchanged so the
     * app can decide whether to call fetchMoreTransactions().
     */
    @Override
    public void onTransactionsFetched(final List<Transaction> transactions, final boolean hasMore) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With no listener reference, or one whose get() is null, the batch is still
                // fetched but no callback runs.
                if (TransactionsManager.this._developerListener != null
                        && TransactionsManager.this._developerListener.get() != null) {
                    TransactionsListener listener = (TransactionsListener) TransactionsManager.this._developerListener.get();
                    listener.onTransactionsFetched(Collections.unmodifiableList(transactions), hasMore);
                }
            }
        });
    }

    @Override
    public void onFailure(final ObveFenError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TransactionsManager.this._developerListener != null
                        && TransactionsManager.this._developerListener.get() != null) {
                    TransactionsListener listener = (TransactionsListener) TransactionsManager.this._developerListener.get();
                    listener.onFailure(error);
                }
            }
        });
    }
}

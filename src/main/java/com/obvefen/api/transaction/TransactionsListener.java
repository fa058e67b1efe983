package com.obvefen.api.transaction;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.transaction.data.Transaction;
import com.obvefen.core.base.BaseManager;

import java.util.List;

/**
 * An interface to implement for getting callbacks from TransactionsManager.
 * @see TransactionsManager
 * @see Transaction
 * 
 */
public interface TransactionsListener extends BaseManager.CallbackFromManager {

    /**
     * Called when new list of transaction was fetched from server
     * @param transactions Fetched transactions list
     * @param hasMore Flag indicating that there are more transactions to fetch
     */
    void onTransactionsFetched(List<Transaction> transactions, boolean hasMore);

    /**
     * Called when error occurred during fetching.
     * @param error Error reason
     */
    @Override
    void onFailure(ObveFenError error);
}

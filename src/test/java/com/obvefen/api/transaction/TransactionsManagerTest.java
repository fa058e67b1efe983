/*
 * Pages through the transaction ledger one entry at a time after two 50-point earnings. A fresh
 * fetch from the start replaces the manager's cached list, while fetchMoreTransactions appends the
 * next page to it. The test clears the listener's page field before each request so that each
 * await waits for the new callback and not the previous one.
 */
package com.obvefen.api.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvefen.SdkTestBase;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.transaction.data.Transaction;

import org.junit.Test;

import java.util.List;

public class TransactionsManagerTest extends SdkTestBase {

    /**
     * Keeps only the latest page and its hasMore flag. Failures are dropped, so a failed fetch
     * shows up only as the awaited page never arriving.
     */
    static class Transactions implements TransactionsListener {
        volatile List<Transaction> page;
        volatile boolean hasMore;

        @Override
        public void onTransactionsFetched(List<Transaction> transactions, boolean hasMore) {
            this.hasMore = hasMore;
            page = transactions;
        }

        @Override
        public void onFailure(ObveFenError error) {
        }
    }

    private final Transactions transactions = new Transactions();

    @Test
    public void pageThroughTransactions() throws Exception {
        final TransactionsManager manager = TransactionsManager.getInstance();
        manager.setListener(transactions);
        signUp();
        earnFiftyPoints();
        earnFiftyPoints();

        // Page size 1, with nulls for the other two arguments. After two earnings, the newest
        // entry shows the balance of 100 and more entries remain.
        assertNull(manager.fetchTransactions(null, null, 1));
        await(() -> transactions.page != null);
        assertTrue(transactions.hasMore);
        assertEquals(100, transactions.page.get(0).getBalance());
        assertEquals(Transaction.TransactionSource.ACHIEVEMENT, transactions.page.get(0).getSource());
        transactions.page = null;

        // Fetching from the start again replaces the list.
        assertNull(manager.fetchTransactions(null, null, 1));
        await(() -> transactions.page != null);
        assertEquals(1, manager.getTransactions().size());
        transactions.page = null;

        // Continues after the single cached entry. The second page holds the first earning with
        // balance 50, and the cache grows from 1 entry to 2.
        assertNull(manager.fetchMoreTransactions());
        await(() -> transactions.page != null);
        assertEquals(50, transactions.page.get(0).getBalance());
        assertEquals(2, manager.getTransactions().size());
    }
}

/*
 * Builds transactions from JSON maps parsed by Gson and checks how CoreTransaction.make turns the
 * transaction, source and type strings into enum constants and the record model id into a string;
 * strings that match no constant give UNKNOWN.
 */
package com.obvefen.core.transaction.data;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.obvefen.api.transaction.data.Transaction;

import org.junit.Test;

import java.util.Map;

public class CoreTransactionTest {

    private static Transaction transaction(String kind, String source, String type) {
        // Gson reads every JSON number of an untyped Map as a Double, so record_model_id arrives
        // as 7.0 and points as 5.0.
        return CoreTransaction.make(new Gson().fromJson(String.format(
                "{\"transaction\":\"%s\",\"source\":\"%s\",\"type\":\"%s\",\"points\":5,\"record_model_id\":7.0}", kind, source, type), Map.class));
    }

    @Test
    public void kindsSourcesAndTypes() {
        final Transaction credit = transaction("credit", "merchant_rewards", "sponsor");
        assertEquals(Transaction.TransactionKind.CREDIT, credit.getTransaction());
        assertEquals(Transaction.TransactionSource.MERCHANT_REWARDS, credit.getSource());
        assertEquals(Transaction.TransactionPointsType.SPONSER, credit.getType());
        // The Double 7.0 is expected back as "7", with no fractional part.
        assertEquals("7", credit.getRecordModelID());
        final Transaction debit = transaction("debit", "used", "comp");
        assertEquals(Transaction.TransactionKind.DEBIT, debit.getTransaction());
        assertEquals(Transaction.TransactionSource.USED, debit.getSource());
        assertEquals(Transaction.TransactionPointsType.COMPED, debit.getType());
        final Transaction odd = transaction("refund", "gift", "coupon");
        assertEquals(Transaction.TransactionKind.UNKNOWN, odd.getTransaction());
        assertEquals(Transaction.TransactionSource.UNKNOWN, odd.getSource());
        assertEquals(Transaction.TransactionPointsType.UNKNOWN, odd.getType());
    }
}

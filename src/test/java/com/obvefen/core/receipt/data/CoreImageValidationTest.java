/*
 * Parses image validations from Gson maps and checks how the server's status words map to
 * ReceiptStatus, and that a result item without a price still parses.
 */
package com.obvefen.core.receipt.data;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.obvefen.api.receipt.data.ImageValidation.ReceiptStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CoreImageValidationTest {

    private static ReceiptStatus status(String status) {
        return CoreImageValidation.make(new Gson().fromJson("{\"status\":" + status + "}", Map.class)).getStatus();
    }

    @Test
    public void receiptStatuses() {
        // Each valid, pending and invalid status has two accepted words: approved or valid,
        // pending or new, rejected or invalid. Any other word, such as archived, gives UNKNOWN.
        assertEquals(ReceiptStatus.VALID, status("\"approved\""));
        assertEquals(ReceiptStatus.VALID, status("\"valid\""));
        assertEquals(ReceiptStatus.PENDING, status("\"pending\""));
        assertEquals(ReceiptStatus.PENDING, status("\"new\""));
        assertEquals(ReceiptStatus.INVALID, status("\"rejected\""));
        assertEquals(ReceiptStatus.INVALID, status("\"invalid\""));
        assertEquals(ReceiptStatus.INCOMPLETE, status("\"incomplete\""));
        assertEquals(ReceiptStatus.UNKNOWN, status("\"archived\""));
    }

    @Test
    public void aResultWithoutPriceStillParses() {
        // upCast to CoreReceipt gives access to the results, and a missing price reads as 0.
        final CoreReceipt receipt = CoreReceipt.upCast(CoreImageValidation.make(new Gson().fromJson("{\"results\":[{\"name\":\"Milk\"}]}", Map.class)));
        assertEquals(0, receipt.getResults().get(0).getPrice(), 0);
    }
}

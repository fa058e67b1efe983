package com.obvefen.api.receipt;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.receipt.data.Receipt;
import com.obvefen.core.base.BaseManager;

import java.util.List;

/**
 * Provides events that notify the developer of receipt processing results.
 */
public interface ReceiptsListener extends BaseManager.CallbackFromManager {

    /**
     * Called when check receipt history request has completed.
     *
     * All receipts are saved even after the upload is complete. If there is a desire to clean
     * out old receipt upload data remove them through the following methods:
     * - getIncompleteReceiptsUploadIDs()
     * - cleanOutIncompleteReceiptUploads()
     * - cleanOutIncompleteReceiptUpload(receiptUploadID)
     *
     * @param receipts            List of receipts processed so far.
     */
    public void onReceiptsFetched(List<Receipt> receipts);

    /**
     * Called when an upload completes to notify a developer of the receipt validation results.
     *
     * The most recent upload count in the receipt object contains the following:
     *  totalProcessed: total images processed so far
     *
     * @param receipt               receipt object containing validation data
     */
    public void onReceiptUploaded(Receipt receipt);

    /**
     * Called periodically when new progress has gone out to notify the developer of the upload results.
     *
     * The most recent upload count in the receipt object contains the following:
     *  totalProcessed: total images processed so far
     *
     * @param receipt               receipt object containing validation data
     */
    public void onProgress(Receipt receipt);

    /**
     * Called any error is encountered.
     *
     * @param error               error data
     */
    public void onFailure(ObveFenError error);
}

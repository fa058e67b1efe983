package com.obvefen.api.receipt;

import android.net.Uri;
import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.receipt.data.Receipt;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.receipt.ReceiptsController;
import com.obvefen.net.http.HttpClient;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Manager in charge of image validation calls. Performs image upload to validation and progress processing in the background while notifying developers of the upload processing results.
 *
 * Errors and results are all handled with callbacks in the "ReceiptsListener".
 */
public class ReceiptsManager extends BaseManager implements ReceiptsController.FromReceiptController {
    private static final String TAG = "ObveFen.Receipt";
    public static final String RECEIPT_ONPROGRESS_INTENT = "receipt_progress";
    public static final String RECEIPT_ONUPLOADED_INTENT = "receipt_uploaded";

    /**
     * Keys for developer to use to attach metadata associated with a receipt upload to go throughout the entire processing data pipeline.
     */
    public static final String RECEIPT_IMAGE_COUNT       = "image_count";
    /**
     * The name of the receipt upload. Can be used to name a set of receipts
     */
    public static final String RECEIPT_ATTRIBUTE_TITLE   = "title";
    /**
     * Description of the receipt upload.
     */
    public static final String RECEIPT_ATTRIBUTE_DESCRIPTION = "description";

    private final ReceiptsController _receiptController;
    /**
     * Created on the first getInstance() call and reused after that. The constructor is private,
     * so this is the only way to obtain a ReceiptsManager.
     */
    private static ReceiptsManager instance = null;

    /**
     * Access the singleton for image validation.
     */
    public static ReceiptsManager getInstance() {
        if (instance == null) {
            instance = new ReceiptsManager();
        }

        return instance;
    }


    private ReceiptsManager() {
        // The controller reports back through this object's FromReceiptController methods, which
        // then forward to the developer listener.
        _receiptController = new ReceiptsController(this);
    }

    /**
     * Hands the client to the controller. The field is final and set in the constructor, so the
     * null check never skips the call.
     */
    public void setHttpClient(HttpClient httpClient) {
        if( _receiptController != null){
            _receiptController.setHttpClient(httpClient);
        }
    }

    /**
     * Upload an image file to the server for receipt verification.
     *
     * All receipts are backed up incase the removeOnFailure flag is set to false.
     *
     * If failed to upload any image to the server in the group (because of a network failure),
     * try again later by performing the following method:
     *     "uploadIncompleteReceipt(String groupID, boolean removeOnFailure)" with the returned ID.
     *
     * The developer is notified once the upload attempt is complete.
     *
     * Upon receiving callback, check to determine if any of the files have valid receipts and have total receipt results greater than 0. The same receipt upload can process receipts for multiple campaigns.
     * The individual receipt results can include the following:
     *      The name of the receipt result
     *      The description  of the receipt result
     *      The price of the receipt result
     *      The quantity of the receipt result
     *      The total points gained for the campaign
     *
     * Note: To set any metadata that isn't in the above list, feel free to do the following:
     * Simply omit the above keys and directly set the throwing key with your own value. (i.e. "my_new_key": 5)
     * The entry with be passed throughout the entire receipt processing pipeline.
     *
     * Note: Valid placementIDs are ones you receive through place check in calls,
     * active campaigns, and everyday events (which are campaigns as well).
     * If an invalid placementID is received the entire campaign info may not be applied.
     *
     * @param imgUris           List of URIs to an image file on the user's device.
     * @param campaignID        An optional variable that informs the server what campaign any receipt results should be tied as well. If null is sent as the campaignID, all receipt results will be associated with any eligible receipt result offering.
     * @param placementID       An optional variable that informs the server what place we are taking these images from (if any). If null is sent, the feature is ignored.
     * @param metaData          Any valid JSON structure that will persist with the receipts into any additional processing pipelines was developed. Useful for receipt metadata, calculation of receipt results into other campaigns, etc. Some keys may be reserved. If null is sent, it is ignored.
     * @param removeOnFailure   Remove image upload backup incase of a SERVER side rejection
     *
     * @return                  UploadID associated with this image upload. If null is returned, something went bad in processing the request.
     */
    public String uploadReceiptImages(List<Uri> imgUris, String campaignID, String placementID, JSONObject metaData, boolean removeOnFailure) {
        String uploadID = null;
        // A null list is rejected before checkUris sees it. If either check fails, the method only
        // logs and returns null, and no listener callback fires for this call.
        if (imgUris != null && _receiptController.checkUris(imgUris)) {
            // The leading "receipt" argument is passed to the controller with every upload.
            uploadID = _receiptController.uploadReceiptImages("receipt",
                                                              campaignID, imgUris, placementID, metaData,
                                                              removeOnFailure);
        } else {
            Log.e(TAG, "Failed! Please make sure to provide valid uris.");
        }

        return uploadID;
    }

    /**
     * Access past receipts.
     *
     * Useful for checking on the status of previously uploaded receipts.
     *
     * @return - List of image validation objects
     */
    public List<Receipt> getReceipts() {
        // This is a read-only view, not a copy. Callers get UnsupportedOperationException if they
        // modify it, but later changes the controller makes to its own list still show through.
        return Collections.unmodifiableList(_receiptController.getReceipts());
    }

    /**
     * Method used to fetch past receipts.
     *
     * @param limit Limit of amount of records to return.
     * @param page  Page of records to return.
     * @return ObveFenError object. If null was returned, something vital was missing in processing the request.
     */
    public ObveFenError fetchReceipts(int limit, int page) {
        return _receiptController.fetchReceipts(limit, page);
    }


    /**
     * Method used to fetch past receipts.
     *
     * Note: Default limit used is the server's max size
     * Note: Default page used is the first page
     *
     * @return ObveFenError object. If null was returned, something vital was missing in processing the request.
     */
    public ObveFenError fetchReceipts() {
        // A limit of 0 and a page of 0 stand for the defaults described above: the server's
        // maximum size and the first page.
        return fetchReceipts(0, 0);
    }

    //-- Incomplete Receipts --//
    /**
     * If no network connectivity or onFailure occurred previously, receipt is saved to the device.
     * To reupload receipts, use the values returned by the "getIncompleteReceiptsUploadIDs()" method.
     *
     * @return True if there are any incomplete receipts to upload.
     */
    public boolean hasIncompleteReceipts() {
        return _receiptController.hasIncompleteReceipts();
    }

    /**
     * If no network connectivity or onFailure occurred previously, receipt is saved to the device.
     * These receipts can then be uploaded by passing the returned values to the "uploadIncompleteReceipt()" method.
     *
     * @param shouldKeepOtherUsers  Flag whether or not to keep other users data (default is false)
     * @return List of receipt groupIDs
     */
    public List<String> getIncompleteReceiptsUploadIDs(boolean shouldKeepOtherUsers) {
        return _receiptController.getIncompleteReceiptsUploadIDs(shouldKeepOtherUsers);
    }

    /**
     * If no network connectivity or onFailure occurred previously, receipt is saved to the device.
     * These receipts can then be uploaded by passing the returned values to the "uploadIncompleteReceipt()" method.
     *
     * Note: Extracts all receipts with user assigned to them.
     *
     * @return List of existing incomplete receipt upload IDs.
     */
    public List<String> getIncompleteReceiptsUploadIDs() {
        // Passing false means entries belonging to other users are not kept.
        return getIncompleteReceiptsUploadIDs(false);
    }

    /**
     * Clear out any incomplete receipts.
     *
     * @return ObveFenError object. If null was returned, something bad happened.
     */
    public ObveFenError cleanOutIncompleteReceiptUploads() {
        return _receiptController.cleanOutIncompleteReceiptUploads();
    }

    /**
     * Clear out any incomplete receipt upload with the matching ID.
     *
     * @param uploadID  UploadID referencing incomplete receipt.
     *
     * @return ObveFenError object. If null was returned, something bad happened.
     */
    public ObveFenError cleanOutIncompleteReceiptUpload(String uploadID) {
        return _receiptController.cleanOutIncompleteReceiptUpload(uploadID);
    }

    /**
     * Upload an incomplete receipt.
     *
     * @param uploadID - UploadID referencing incomplete receipt.
     * @param removeOnFailure   Remove image upload backup incase of a SERVER side rejection
     *
     * @return ObveFenError object. If null was returned, something bad happened.
     */
    public ObveFenError uploadIncompleteReceipt(String uploadID, boolean removeOnFailure) {
        return _receiptController.uploadIncompleteReceipt(uploadID, removeOnFailure);
    }


    //-- Listener Processing --//

    @Override
    public void onReceiptsFetched(final List<Receipt> receipts) {
        // Listener calls happen later on the handler's thread, not during this method. The
        // listener is looked up when the task runs, so whichever listener is set at that moment
        // receives the call. If none is set, the event is dropped.
        handler.post(new Runnable() {
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    ((ReceiptsListener)_developerListener.get()).onReceiptsFetched(Collections.unmodifiableList(receipts));
                }
            }
        });
    }

    /**
     * The controller's plural onReceiptsUploaded is forwarded to the listener's singular
     * onReceiptUploaded.
     */
    @Override
    public void onReceiptsUploaded(final Receipt receipt) {
        handler.post(new Runnable() {
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    ((ReceiptsListener)_developerListener.get()).onReceiptUploaded(receipt);
                }
            }
        });
    }

    /**
     * Can fire several times per upload, and each call posts its own task, so the listener sees
     * progress events in the order they were posted.
     */
    @Override
    public void onProgress(final Receipt receipt) {
        handler.post(new Runnable() {
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    ((ReceiptsListener)_developerListener.get()).onProgress(receipt);
                }
            }
        });
    }

    /**
     * The error is passed through unchanged, and it can reach the listener after other events that
     * were posted earlier.
     */
    @Override
    public void onFailure(final ObveFenError error) {
        handler.post(new Runnable() {
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    final ReceiptsListener listener = (ReceiptsListener)_developerListener.get();
                    listener.onFailure(error);
                }
            }
        });
    }
}

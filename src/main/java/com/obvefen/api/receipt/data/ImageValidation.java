package com.obvefen.api.receipt.data;

import java.util.List;

/**
 * Common properties of an uploaded receipt image group.
 *
 * Note: Be sure to check that "getID()" doesn't return null.
 */
public interface ImageValidation {

    // RECEIPT VALIDATION STATUS TYPES (SERVER)
    public enum ReceiptStatus {
        /**
         * These values come from the server. UNKNOWN covers any status outside the first four, so
         * code that switches on ReceiptStatus should handle it rather than treat VALID, PENDING,
         * INVALID and INCOMPLETE as complete. Reordering the constants changes their ordinal()
         * values.
         */
        VALID,
        PENDING,
        INVALID,
        INCOMPLETE,
        UNKNOWN       // Placed just in case server changes statuses
    }

    /**
     * ID of the receipt.
     */
    public String getID();

    /**
     * Status of processed receipt.
     */
    public ReceiptStatus getStatus();

    /**
     * Status message of processed receipt (presented in status tag).
     */
    public String getStatusText();

    /**
     * User associated with receipt.
     */
    public String getUserID();

    /**
     * Campaign receipt is associated with.
     */
    public String getCampaignID();

    /**
     * Placement condition receipt was processed under.
     */
    public String getPlacementID();

    /**
     * Image URL to visually represent receipt.
     */
    public List<String> getImageURLs();

    /**
     * ID associated with the entire group of images that was uploaded to server.
     *
     * If only one image in the group failed to upload to the server, make sure to reupload the entire group of images.
     * Failure upload takes place on the device. (i.e. bad network)
     */
    public String getGroupID();

    /**
     * All image IDs related to this same image group.
     *
     * Can be matched up with "getImageURLs()" collection.
     */
    public List<String> allImageIDs();

    /**
     * Image count of receipt.
     */
    public int getImageCount();

    /**
     * Time the processed receipt was created.
     */
    public String getCreatedTime();

    /**
     * Time the processed receipt was last updated with.
     */
    public String getUpdatedTime();
}

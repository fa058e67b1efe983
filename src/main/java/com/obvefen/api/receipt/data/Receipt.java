package com.obvefen.api.receipt.data;

import java.util.List;

/**
 * Singular receipt object.
 */
public interface Receipt extends ImageValidation {

    /**
     * Server provided invalid code.
     *
     * Some of the possible types are: BLURRY, CONTENT_ERROR, IMAGE_ERROR, WATERMARK, RULES, and UNREADABLE.
     */
    public String getInvalidCode();


    /**
     * Details on invalid code provided by server.
     */
    public String getInvalidReason();

    /**
     * Store name of where the receipt was taken at.
     */
    public String getStoreName();

    /**
     * Date that the receipt was taken.
     */
    public String getReceiptDate();

    /**
     * Receipt results.
     */
    public List<ReceiptResult> getResults();
}

package com.obvefen.core.receipt.data.requests;

import android.net.Uri;

import com.obvefen.core.receipt.data.results.ReceiptImage;

/**
 * Encapsulate data for a ReceiptImage.
 */
public class ImageRequest {

    /**
     * The ReceiptImage described by the ImageRequest.
     */
    protected ReceiptImage image;

    /**
     * Wraps the arguments in a ReceiptImage straight away. The request holds no other state.
     */
    public ImageRequest(final String groupID, final String imageID, final Uri uri) {
        image = new ReceiptImage(groupID, imageID, uri);
    }

}

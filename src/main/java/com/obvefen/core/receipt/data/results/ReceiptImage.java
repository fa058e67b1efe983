/*
 * Holds one receipt image. It is built either from a local image URI, whose bitmap is encoded to
 * base64 and tagged "image/jpg", or from a parsed response map. The map constructor reads its keys
 * with remove, so the caller's map loses those entries. make turns a null map into a null image
 * instead of throwing.
 */
package com.obvefen.core.receipt.data.results;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obvefen.core.Util;

import java.util.Map;

public class ReceiptImage {
    private final String id;
    String base64_data;
    String mime_type;
    Map<String, String> data;
    String url;

    /**
     * Creates an image from the given URI and links it to an external id.
     */
    public ReceiptImage(String external_id, String id, Uri uri) {
        // The URI constructor runs first, so a URI with no usable bitmap throws before external_id
        // is ever assigned.
        this(uri, id);
        this.external_id = external_id;
    }

    private String external_id;

    public String getUrl() {
        return url;
    }

    public String getID() {
        return id;
    }

    public ReceiptImage(Uri uri, String id) {
        final Bitmap bitmap = Util.generateBitmap(uri);
        this.id = id;
        // The id is assigned before this check, but the object never escapes because the
        // constructor throws.
        if (bitmap == null)
            throw new IllegalStateException("INVALID Bitmap for URI: " + uri.toString());
        this.base64_data = Util.convertBitmapToBase64String(bitmap);
        this.mime_type = "image/jpg";
    }

    public ReceiptImage(Map raw) {
        this.id = Util.<String>makeID(raw.remove("id"));
        external_id = Util.<String>makeID(raw.remove("external_id"));
        url = (String) raw.remove("url");
        this.mime_type = (String) raw.remove("mime_type");
        this.base64_data = (String) raw.remove("base64_data");
        data = (Map) raw.remove("data");
    }

    public static ReceiptImage make(final Map raw){
        return raw == null ? null : new ReceiptImage(raw);
    }
}

/*
 * Wraps a parsed receipt response map. It turns the single "image_validation" map and each entry
 * of the "image_validations" list into CoreImageValidation objects through
 * CoreImageValidation.make. The list key is removed from the caller's map; the single key is only
 * read. make returns null for a null map instead of throwing.
 */
package com.obvefen.core.receipt.data.results;

import com.obvefen.api.receipt.data.ImageValidation;
import com.obvefen.core.receipt.data.CoreImageValidation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReceiptResult {
    Map<String, Object> data;
    CoreImageValidation image_validation;
    List<CoreImageValidation> image_validations;
    Map extra;

    public ReceiptResult(Map raw) {
        if (raw.containsKey("image_validation")) {
            this.image_validation = CoreImageValidation.make((Map) raw.get("image_validation"));
            extra = Collections.unmodifiableMap(raw);
        }
        if (raw.containsKey("image_validations")) {
            this.image_validations = new LinkedList<CoreImageValidation>();
            // remove both reads and consumes the key. Each element must be a Map, or the cast
            // throws.
            for (Object o : (List) raw.remove("image_validations")) {
                image_validations.add(CoreImageValidation.make((Map) o));
            }
        }
    }

    public List<? extends ImageValidation> getImageValidations() {
        // Builds a new ArrayList on every call, empty when the response had no list, so changing
        // the returned list never changes this result's own list.
        return this.image_validations != null ? new ArrayList<ImageValidation>(this.image_validations) : new ArrayList<ImageValidation>();
    }

    public ImageValidation getImageValidation() {
        return image_validation;
    }

    public static ReceiptResult make(final Map raw){
        return raw == null ? null : new ReceiptResult(raw);
    }
}

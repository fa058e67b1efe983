/*
 * Holds one image validation record and exposes it through the ImageValidation getters. It is
 * filled in one of three ways: by copying another instance field by field, from an
 * ImageValidationRequest.Builder before anything is sent, or from a parsed response Map. When
 * built from a Map, the known keys are removed and any leftover keys become extras. The status
 * text is kept raw and mapped to a ReceiptStatus on each getStatus call.
 */
package com.obvefen.core.receipt.data;

import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.obvefen.api.receipt.data.ImageValidation;
import com.obvefen.api.receipt.data.ReceiptResult;
import com.obvefen.core.Util;
import com.obvefen.core.receipt.data.requests.ImageValidationRequest;
import com.obvefen.core.receipt.data.results.ReceiptImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CoreImageValidation implements ImageValidation {

    /**
     * Copies every field by assignment, so the data, images, results and extras references are
     * shared with copy rather than duplicated. Changing one list therefore changes it for both
     * objects.
     */
    public CoreImageValidation(CoreImageValidation copy) {
        id = copy.id;
        external_id = copy.external_id;
        campaign_id = copy.campaign_id;
        placement_id = copy.placement_id;
        user_id = copy.user_id;
        validation_type = copy.validation_type;
        status = copy.status;
        invalid_code = copy.invalid_code;
        invalid_reason = copy.invalid_reason;
        created_at = copy.created_at;
        updated_at = copy.updated_at;
        receipt_date = copy.receipt_date;
        receipt_date = copy.receipt_date;
        store_name = copy.store_name;
        image_count = copy.image_count;

        data = copy.data;
        images = copy.images;
        results = copy.results;
        extras = copy.extras;
    }

    public CoreImageValidation(final ImageValidationRequest.Builder builder) {
        data = builder._data;
        // A missing builder payload becomes an empty JSONObject, so the conversion below yields an
        // empty map instead of failing on null.
        if (data == null) {
            data = new JSONObject();
        }
        try {

            Gson gson = new Gson();

            // The JSONObject is turned into text and parsed by Gson into a Map, the same kind of
            // value the Map constructor gets from a response. If this throws, data keeps the
            // JSONObject.
            String json =  ((JSONObject) data).toString();
            data = gson.fromJson(json, Map.class);
            Log.d(TAG, data.toString());
        } catch (Throwable t) {
            Log.d(TAG, "Bad JSON issue", t);
        }

        external_id = builder._groupId;
        validation_type = builder._validationType;
        campaign_id = builder._campaignId;
        placement_id = builder._placementId;
        // The list holds exactly one ReceiptImage built from the builder's uri and image ID, even
        // when both are null. id, user_id and status stay null, so getStatus reports UNKNOWN until
        // a response is read.
        images = makeImages(builder._uri, builder._imageID);
        image_count = builder._imageCount;
    }

    /**
     * Consumes the caller's map: each known key is removed as it is read, so whatever remains
     * afterwards is exposed through extras. Callers must not reuse the map expecting the original
     * keys.
     */
    public CoreImageValidation(Map data) {
        id = Util.makeID(data.remove("id"));
        campaign_id = Util.makeID(data.remove("campaign_id"));
        placement_id = Util.makeID(data.remove("placement_id"));
        user_id = Util.makeID(data.remove("user_id"));

        external_id = (String) data.remove("external_id");
        validation_type = (String) data.remove("validation_type");
        status = (String) data.remove("status");
        // Util.intValue is given -1 as its fallback, and the int is stored as its decimal text;
        // for example, 12 becomes "12".
        invalid_code = String.valueOf(Util.intValue(data.remove("invalid_code"),-1));
        invalid_reason = (String) data.remove("invalid_reason");
        created_at = (String) data.remove("created_at");
        updated_at = (String) data.remove("updated_at");
        receipt_date = (String) data.remove("receipt_date");
        store_name = (String) data.remove("store_name");
        image_count = Util.intValue(data.remove("image_count"), 0);
        this.data = data.remove("data");

        // images and results are read with get, not remove, so both lists stay in the map and also
        // appear in extras. Each entry must be a Map or the cast fails.
        if (data.containsKey("images")) {
            for (Map ri : (List<Map>) data.get("images")) {
                this.images.add(ReceiptImage.make(ri));
            }
        }
        if (data.containsKey("results")) {
            for(Map r : (List<Map>) data.get("results")) {
                 this.results.add(CoreReceiptResult.make(r));
            }
        }

        // A read-only view over the remaining map, not a copy.
        extras = Collections.unmodifiableMap(data);
    }

    protected Object data;

    /**
     * Starts as an empty LinkedList so the Map constructor can append to it; the builder
     * constructor replaces it with a one-element ArrayList.
     */
    protected List<ReceiptImage> images = new LinkedList<ReceiptImage>();

    protected List<ReceiptResult> results = new LinkedList<ReceiptResult>();

    protected Map extras;

    protected String id;
    protected String external_id;
    protected String campaign_id;
    protected String placement_id;
    protected String user_id;
    protected String validation_type;
    protected String status;
    protected String invalid_code;
    protected String invalid_reason;
    protected String created_at;
    protected String updated_at;
    protected String receipt_date;
    protected String store_name;
    protected int image_count;

    private static final String TAG = "ObveFen.CoreIV";

    private List<ReceiptImage> makeImages(Uri uri, String id) {
        List<ReceiptImage> out = new ArrayList<>();
        out.add(new ReceiptImage(uri, id));
        return out;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getCampaignID() {
        return campaign_id;
    }

    @Override
    public String getPlacementID() {
        return placement_id;
    }

    @Override
    public String getUserID() {
        return user_id;
    }

    @Override
    public ReceiptStatus getStatus() {
        return convertStringToReceiptStatusType(status);
    }

    @Override
    public String getStatusText() {
        return status;
    }

    @Override
    public String getCreatedTime() {
        return created_at;
    }

    @Override
    public int getImageCount() {
        return image_count;
    }

    @Override
    public String getGroupID() {
        return external_id;
    }

    @Override
    public List<String> allImageIDs() {
        List<String> out = new ArrayList<>();
        for(ReceiptImage image : images) {
            out.add(image.getID());
        }
        return out;
    }

    /**
     * Return a List of String URLs for this Receipt's ReceiptImage's
     * @return The ReceiptImage's URLs
     */
    @Override
    public List<String> getImageURLs() {
        // A null images list yields an empty result instead of throwing.
        List<String> imageUrls = new ArrayList<>();
        if (images != null) {
            for(ReceiptImage image : images) {
                imageUrls.add(image.getUrl());
            }
        }

        return imageUrls;
    }

    /**
     * Utility method to convert received string into Receipt Status Type.
     * @param receiptTypeString The received string for the receipt's status
     * @return The Receipt Status Type
     */
    protected ReceiptStatus convertStringToReceiptStatusType(String receiptTypeString) {
        // Matching is exact and case-sensitive. "approved" and "valid" give VALID, "pending" and
        // "new" give PENDING, "rejected" and "invalid" give INVALID, and "incomplete" gives
        // INCOMPLETE. "Approved", any other text, or null gives UNKNOWN and is logged when the tag
        // is loggable at ERROR.
        ReceiptStatus status;
        if (receiptTypeString != null) {
            switch (receiptTypeString) {
                case "approved":
                case "valid":
                    status = ReceiptStatus.VALID;
                    break;
                case "pending":
                case "new":
                    status = ReceiptStatus.PENDING;
                    break;
                case "rejected":
                case "invalid":
                    status = ReceiptStatus.INVALID;
                    break;
                case "incomplete":
                    status = ReceiptStatus.INCOMPLETE;
                    break;
                default:
                    status = ReceiptStatus.UNKNOWN;
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, String.format(Locale.US, "INVALID receipt status: %s! Set to UNKNOWN.", receiptTypeString));
                    }
                    break;
            }
        } else {
            status = ReceiptStatus.UNKNOWN;
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Receipt status is null! Set to UNKNOWN.");
            }
        }
        return status;
    }

    @Override
    public String getUpdatedTime() {
        return updated_at;
    }

    /**
     * Returns null for a null map instead of letting the constructor throw; otherwise it mutates
     * the given map as the constructor does.
     */
    public static CoreImageValidation make(Map data) {
        return (data == null) ? null : new CoreImageValidation(data);
    }
}

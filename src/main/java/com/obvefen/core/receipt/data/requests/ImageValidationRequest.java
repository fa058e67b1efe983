/*
 * Collects image validation settings through a chained Builder and turns them into a
 * CoreImageValidation when build is called. The builder's fields are read once, in the
 * ImageValidationRequest constructor, and the JSONObject payload is converted to a Map at that
 * moment. The built validation is then reached through getImageValidation.
 */
package com.obvefen.core.receipt.data.requests;

import android.net.Uri;

import com.obvefen.api.receipt.data.ImageValidation;
import com.obvefen.core.receipt.data.CoreImageValidation;

import org.json.JSONObject;

/**
 * Encapsulates data for an Image Validation Request.
 */
public class ImageValidationRequest {

    private final ImageValidation image_validation;

    /**
     * Builds the validation here, so every builder field is read at this point and not later.
     */
    public ImageValidationRequest(final Builder b) {
        image_validation = new CoreImageValidation(b);
    }

    public ImageValidation getImageValidation() {
        return image_validation;
    }

    public static class Builder {

        /**
         * ID of the image to be validated
         */
        public String _imageID;

        /**
         * Number of images in the validation
         */
        public int _imageCount;

        public String _campaignId;

        public String _placementId;

        /**
         * Grouping id for the images in the validation
         */
        public String _groupId;


        public String _validationType;

        /// Optional arbitrary data, converted to a map on the validation
        public JSONObject _data;

        public Uri _uri;

        public Builder validationType(String theValidationType){
            _validationType = theValidationType;
            return this;
        }

        public Builder campaignId(String theCampaignId) {
            _campaignId = theCampaignId;
            return this;
        }

        public Builder placementID(String placementID) {
            _placementId = placementID;
            return this;
        }

        public Builder groupID(String theGroupId) {
            _groupId = theGroupId;
            return this;
        }

        /**
         * Stored as given; it is not checked against the single image the validation is created
         * with.
         */
        public Builder imageCount(int theCount) {
            _imageCount = theCount;
            return this;
        }


        /**
         * Both uri and item write _uri, so whichever is called last decides the image location.
         */
        public Builder uri(Uri theUri){
            _uri = theUri;
            return this;
        }

        public Builder item(String imageID, Uri uri)   {
            _imageID = imageID;
            _uri = uri;
            return this;
        }

        /**
         * When build runs, the object is serialized and parsed into a Map, and a null payload
         * becomes an empty map.
         */
        public Builder data(JSONObject theData){
            _data = theData;
            return this;
        }

        /**
         * Each call creates a new request and validation from the current builder values, so one
         * builder can produce several requests.
         */
        public ImageValidationRequest build() {
            return new ImageValidationRequest(this);
        }
    }



}

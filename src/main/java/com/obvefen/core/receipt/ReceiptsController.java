/*
 * Uploads receipt images to the server in groups, one image per request, and fetches the user's
 * list of receipts. uploadReceiptImages saves a Store describing the group to SharedPreferences,
 * then uploadReceipts posts the first image as UPLOAD, or a later image as UPLOAD_CONTINUE once
 * the server has assigned a receipt ID. onComplete passes upload responses to handleUploads, which
 * drops the acknowledged images from the Store and sends the next one while the server reports
 * INCOMPLETE, and deletes the Store once the upload finishes. The receiptId field is shared by
 * uploadReceipts, handleUploads and baseURL, so it must be set before a continue request's URL is
 * built. Failures reach onRequestFailed, which deletes the Store only when its removeOnFailure
 * flag is set.
 */
package com.obvefen.core.receipt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.obvefen.R;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.api.receipt.data.ImageValidation;
import com.obvefen.api.receipt.data.Receipt;
import com.obvefen.core.Session;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.base.ResultStatus;
import com.obvefen.core.receipt.data.CoreImageValidation;
import com.obvefen.core.receipt.data.CoreReceipt;
import com.obvefen.core.receipt.data.requests.ImageRequest;
import com.obvefen.core.receipt.data.requests.ImageValidationRequest;
import com.obvefen.core.receipt.data.results.ReceiptResult;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;
import com.obvefen.net.s2s.URLBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class ReceiptsController extends BaseController {

    private final static String TAG = "ObveFen.Receipt";

    /**
     * Name of the private SharedPreferences file holding one JSON-serialized Store per pending
     * upload group, keyed by the Store's creation timestamp.
     */
    private static final String RECEIPT_URIS_FILE = "com.obvefen.receipts.uris";

    /**
     * Tags each request so that baseURL can choose the path and onComplete can choose the handler:
     * FETCH_LIST is the GET of the list, UPLOAD is the first image of a group, which creates the
     * validation, and UPLOAD_CONTINUE adds an image to an existing validation.
     */
    enum RECEIPT_KINDS implements RequestProcessor.KINDS {
        FETCH_LIST,
        UPLOAD,
        UPLOAD_CONTINUE
    }

    /**
     * Application context, used here only to resolve localized error messages.
     */
    private Context _sessionContext;
    /**
     * Receipts from the last successful fetch; handleFetchedReceipts replaces the list and
     * getReceipts clears it after a user change.
     */
    private List<Receipt>           _latestReceipts           = new ArrayList<Receipt>();
    /**
     * Server ID of the image validation being uploaded; uploadReceipts sets it from the Store and
     * handleUploads from each response, and baseURL reads it for UPLOAD_CONTINUE paths. It is one
     * value for the whole controller, so it reflects whichever group was last prepared or
     * answered.
     */
    private String receiptId = "";

    private final RequestProcessor _requestProcessor;
    private final Gson             _gson;

    /**
     * onComplete and onRequestFailed cast the registered listener to this interface, so the
     * receiver given to the constructor must implement it or those casts throw.
     */
    public interface FromReceiptController extends CallbackFromController {
        void onReceiptsFetched(List<Receipt> list);
        void onProgress(Receipt result);
        void onReceiptsUploaded(Receipt receipt);
    }

    /**
     * Initializes the request processor.
     *
     * @param receiver What will get back the success or failure calls
     */
    public ReceiptsController(CallbackFromController receiver) {
        super(receiver);
        _gson = new Gson();
        _requestProcessor = RequestProcessor.newProcessor();
        // Registers this instance under its class, the same key later passed with every getHttp
        // and postHttp call, so the processor's callbacks come back here.
        _requestProcessor.registerController(getClass(), this);
        _requestProcessor.setTimeoutTries(100L, 0);

        _sessionContext = Session.getSession().getApplicationContext();
    }

    /**
     * Opens each URI read-only through the content resolver and closes it at once, to check that
     * it can be read. The loop stops at the first URI that throws and returns false; an empty list
     * returns true, and a null descriptor counts as readable.
     */
    public boolean checkUris(List<Uri> uris) {
        boolean success = true;
        Context context = Session.getSession().getApplicationContext();

        for(Uri loopUri: uris) {
            try {
                AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(loopUri, "r");
                if(fd != null)
                    fd.close();

            } catch (Exception e) {
                success = false;
                break;
            }
        }

        return success;
    }

    /**
     * Checks the arguments and queues a GET; the list arrives later through onComplete, and a null
     * return only means the request was queued. Zero leaves a parameter out, so the server default
     * applies: limit 20 with page 0 sends only limit=20, and a negative value returns a
     * ValidationError with no request made.
     */
    public ObveFenError fetchReceipts(int limit, int page) {
        ObveFenError returnError = null;
        // First, do validation:
        if (limit < 0) {
            Log.e(TAG, "Failed! Please make sure the limit is 0 for no limit, or greater than 0.");
            return new ObveFenError(ObveFenError.Type.ValidationError, "invalid_limit",
                    _sessionContext.getString(R.string.invalid_limit));

        } else if (page < 0) {
            Log.e(TAG, "Failed! Please make sure the page is 0 for no page, or greater than 0.");
            return new ObveFenError(ObveFenError.Type.ValidationError, "invalid_page",
                    _sessionContext.getString(R.string.invalid_page));
        } else {
            Map<String, String> params = new HashMap<>();

            if (limit > 0) {
                params.put("limit", String.valueOf(limit));
            }

            if (page > 0) {
                params.put("page", String.valueOf(page));
            }

            _requestProcessor.getHttp(RECEIPT_KINDS.FETCH_LIST, getClass(), new HttpRequestBuilder(HttpClient.Method.GET).params(params).build());
        }

        return returnError;
    }

    /**
     * Returns the cached list object itself, not a copy. If userIsChanged reports a different
     * user, the cache is emptied first so one user's receipts are never handed to another.
     */
    public List<Receipt> getReceipts() {

        if (userIsChanged()) {
            _latestReceipts.clear();
        }

        return _latestReceipts;
    }

    /**
     * Starts a new group upload and returns its random group ID, which the caller can later pass
     * to resume or cancel it. A null or empty list sends no request, reports a failure to the
     * listener and returns null. The boolean from uploadReceipts is ignored here, because build
     * failures already reach the listener through onRequestFailed.
     */
    public String uploadReceiptImages(String validationType, String campaignID, List<Uri> uris, String placementID, JSONObject data, boolean removeOnfailure) {

        String groupID = null;

        if (uris != null && !uris.isEmpty()) {
            groupID = UUID.randomUUID().toString();
            Log.d("URI","GroupID: "+groupID);
            Preferences.Store store = Preferences.newStore(validationType, campaignID, uris, placementID, groupID, removeOnfailure);

            // The Store is saved before the first request so that uploadReceipts, and every later
            // response, can find the group through loadByGroupID.
            Preferences.save(store);

            uploadReceipts(store.groupID, data, removeOnfailure);
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Image list is null/empty! Image uploading canceled.");
            }

            if (_managerListener != null && _managerListener.get() != null) {
                _managerListener.get().onFailure(new ObveFenError(ObveFenError.Type.Unknown, "No Bitmaps Submitted", data));
            }
        }

        return groupID;
    }

    @Override
    public void baseURL(URLBuilder urlBuilder, Map map) {
        String url;

        if(urlBuilder.getKind().equals(RECEIPT_KINDS.UPLOAD_CONTINUE)) {
            url = String.format(":host/api/v1/apps/:appid/image_validations/%s/images", receiptId);
        } else if(urlBuilder.getKind().equals(RECEIPT_KINDS.FETCH_LIST)) {
            url = ":host/api/v1/apps/:appid/image_validations";
        } else {
            url = ":host/api/v1/apps/:appid/image_validations";
        }

        urlBuilder.url(url);
    }

    @Override
    public void onComplete(RequestProcessor.KINDS kind, HttpRequest httpRequest, HttpResponse httpResponse) {

        FromReceiptController controller = null;
        if (_managerListener != null && _managerListener.get() != null) {
            controller = (FromReceiptController) _managerListener.get();
        }

        if (controller != null) {

            try {
                if (kind.equals(RECEIPT_KINDS.FETCH_LIST)) {
                    handleFetchedReceipts(httpResponse, controller);

                } else if (kind.equals(RECEIPT_KINDS.UPLOAD) || kind.equals(RECEIPT_KINDS.UPLOAD_CONTINUE)) {

                    handleUploads(httpResponse, controller);

                }
            } catch (Exception e) {
                e.printStackTrace();
                controller.onFailure(new ObveFenError("Receipt Response Failed", httpResponse));
            }
        }
    }

    /**
     * Parses the upload response, checks the server status, matches the returned receipt to its
     * local Store and then either sends the next image or finishes the group. Every failure path
     * reports to the controller and returns without deleting the Store.
     */
    private void handleUploads(HttpResponse httpResponse, FromReceiptController controller) {
        Map json;
        try {
            // Gson parses into a raw Map; it returns null for empty content and throws on
            // malformed text, and both cases end in the same "Malformed Json" failure.
            json = _gson.fromJson(httpResponse.getContent(), Map.class);
            if (json == null) {
                controller.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]", httpResponse.getContent()), httpResponse));
                return;
            } else {
                ResultStatus rs = new ResultStatus(json);
                if (!rs.checkStatus()) {
                    Errors err = new Errors(rs.error, rs.errors);
                    controller.onFailure(new ObveFenError(ObveFenError.Type.ServerError, err.getCode(), err.getMessage(), err.getRaw(), httpResponse));
                    return;
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Issue with JSON: " + httpResponse.getContent(), t);
            controller.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]", httpResponse.getContent()), httpResponse));
            return;
        }

        ReceiptResult result = ReceiptResult.make(json);
        if (result == null) {
            controller.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", httpResponse.getContent()), httpResponse));
        } else {

            // The cast assumes ReceiptResult exposes a CoreImageValidation.
            CoreImageValidation cReceipt = (CoreImageValidation) result.getImageValidation();

            Receipt receipt = CoreReceipt.upCast(cReceipt);

            // A missing receipt or INVALID status counts as failure, and the pending Store is left
            // in place.
            if (receipt == null || receipt.getStatus() == ImageValidation.ReceiptStatus.INVALID) {
                controller.onFailure(new ObveFenError(String.format("INVALID Receipt returned: %s", httpResponse.getContent()), httpResponse));
            } else {

                // Stores the server ID so that the next UPLOAD_CONTINUE URL built by baseURL
                // targets this validation.
                receiptId = receipt.getID();

                // The server echoes the group ID, which is the only link from the response back to
                // a local Store; no match means the response belongs to no pending upload.
                Preferences.Store store = Preferences.loadByGroupID(receipt.getGroupID());

                if(store == null){
                    controller.onFailure(new ObveFenError(ObveFenError.Type.ServerError, null, "Receipt that was initiated doesn't match return from server", null, httpResponse));
                    return;
                }

                // Recording the ID in the Store makes any resumed upload continue this validation
                // through UPLOAD_CONTINUE instead of creating a new one.
                store.receiptID = receiptId;

                // At least one image ID from the server must match an item still pending locally;
                // otherwise this is a failure and nothing is removed.
                Preferences.Store.Item item = store.getAnyImage(receipt.allImageIDs());

                if(item == null){
                    controller.onFailure(new ObveFenError(ObveFenError.Type.ServerError, null, "Received back an invalid image ID", null, httpResponse));
                    return;
                }
                // Items are removed only now, after the server lists their IDs, and the Store is
                // saved before the next send so that a later resume starts from the images still
                // outstanding.
                store.removeForImageIDs(receipt.allImageIDs());

                Preferences.save(store);

                // INCOMPLETE means the server expects more images. Progress is the number already
                // accepted: with 3 images and 2 still pending it reports 1. The next send passes
                // false, and uploadReceipts writes that into the Store, so the rest of the chain
                // runs with removeOnFailure off whatever the caller first chose.
                if (receipt.getStatus().equals(ImageValidation.ReceiptStatus.INCOMPLETE)) {
                    if(store.hasMoreUris()) {
                        reportProgress(controller, receipt, store.getCount() - store.urisLeftCount());

                        uploadIncompleteReceipt(store.getGroupID(), false);
                    } else {
                        controller.onFailure(new ObveFenError(ObveFenError.Type.ServerError, null, "Illegal State: State is INCOMPLETE and has not URIs", null, httpResponse));
                    }
                } else {
                    //success!
                    Preferences.remove(store);
                    reportProgress(controller, receipt, store.getCount());
                    reportUploaded(controller, receipt);
                }
            }
        }
    }

    /**
     * Notifies the listener, then sends the local broadcast "receipt_uploaded" with no extras.
     */
    private void reportUploaded(FromReceiptController controller, Receipt receipt) {
        controller.onReceiptsUploaded(receipt);

        Intent intent = new Intent("receipt_uploaded");
        LocalBroadcastManager.getInstance(Session.getSession().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * The image_count extra is put as a String, not an int, so receivers must read it as a string.
     */
    private void reportProgress(FromReceiptController controller, Receipt receipt, int progress) {
        controller.onProgress(receipt);

        Intent intent = new Intent("receipt_progress");
        intent.putExtra("image_count", "" + progress);
        LocalBroadcastManager.getInstance(Session.getSession().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Unlike handleUploads, a parse exception here is not caught locally; it goes up to
     * onComplete's catch. On success updateUserID records the current user for later userIsChanged
     * checks, and a fresh list replaces the cache and is passed to the callback.
     */
    private void handleFetchedReceipts(HttpResponse httpResponse, FromReceiptController controller) {
        Map json = _gson.fromJson(httpResponse.getContent(), Map.class);

        if (json == null) {
            controller.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]", httpResponse.getContent()), httpResponse));
        } else {
            ResultStatus rs = new ResultStatus(json);

            if (rs.checkStatus()) {
                ReceiptResult result = ReceiptResult.make(json);

                if (result != null) {
                    updateUserID();

                    // Get our receipts!
                    _latestReceipts = new ArrayList<Receipt>();

                    for (ImageValidation iv : result.getImageValidations()) {
                        Receipt r = CoreReceipt.upCast((CoreImageValidation) iv);
                        _latestReceipts.add(r);
                    }

                    controller.onReceiptsFetched(_latestReceipts);
                } else {
                    controller.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", httpResponse.getContent()), httpResponse));
                }
            } else {
                Errors err = new Errors(rs.error, rs.errors);
                controller.onFailure(new ObveFenError(ObveFenError.Type.ServerError, err.getCode(), err.getMessage(), err.getRaw(), httpResponse));
            }
        }
    }

    @Override
    public void onRequestFailed(ObveFenError obveFenError) { // Send to receiver!
        String groupID = null;

        Object data = obveFenError.getData();
        if(data != null) {
            if (data instanceof String) {
                groupID = (String) data;
            } else if (data instanceof ImageValidationRequest) {
                ImageValidationRequest imageValidationRequest = (ImageValidationRequest) data;
                ImageValidation iv = imageValidationRequest.getImageValidation();
                groupID = iv.getGroupID();
            }

            if(groupID != null) {
                Preferences.Store store = Preferences.loadByGroupID(groupID);
                if(store != null && store.removeOnFailure) {
                    Preferences.remove(store);
                }
            }
        }

        FromReceiptController controller = null;
        if (_managerListener != null && _managerListener.get() != null) {
            controller = (FromReceiptController) _managerListener.get();
        }

        if (controller != null) {
            controller.onFailure(obveFenError);
        }
    }

    /**
     * Static helper that persists Stores as JSON strings in a private SharedPreferences file
     * through one shared editor; apply writes asynchronously. Its static fields need a live
     * Session when the class is first used.
     */
    private static class Preferences {

        static final SharedPreferences sharedPreferences =
                Session.getSession().getApplicationContext().getSharedPreferences(RECEIPT_URIS_FILE, Context.MODE_PRIVATE);

        static final SharedPreferences.Editor editor = sharedPreferences.edit();

        /**
         * Fixed-width digits with milliseconds make lexicographic key order match creation order;
         * two Stores created in the same millisecond get the same key, and the later save replaces
         * the earlier one.
         */
        private static final DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS");

        static final Gson _gson = new Gson();

        /**
         * URIs are kept as strings because the Store is serialized with Gson. count keeps the
         * original number of images for progress reporting, and the current user ID is captured so
         * that loads can filter by user.
         */
        static Preferences.Store newStore(String validationType, String campaignID, List<Uri> uris, String placementID, String groupID, boolean removeOnfailure) {

            List<String> uriStrings = new ArrayList<>();

            for(Uri uri: uris) {
                uriStrings.add(uri.toString());
            }

            String createTimeStamp = df.format(new Date());

            String userId = Session.getSession().getUserID();

            return new Preferences.Store(createTimeStamp, removeOnfailure, userId, groupID, uris.size(), campaignID, placementID, validationType, uriStrings);
        }

        /**
         * Deserializes every entry in turn and returns the first Store whose group ID matches, or
         * null if none does. The cast assumes every saved value is a String.
         */
        public static Preferences.Store loadByGroupID(String groupID) {
            Preferences.Store store = null;

            Map<String, String> stores = (Map<String,String>) sharedPreferences.getAll();

            if(stores != null) {
                Iterator<Map.Entry<String, String>> iterator = stores.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    String json = entry.getValue();
                    Preferences.Store s = _gson.fromJson(json, Preferences.Store.class);
                    if(s.getGroupID().equals(groupID)) {
                        store = s;
                        Log.d("URI","Group: "+groupID+" -> "+store.getGroupID());
                        break;
                    }
                }
            }

            if(store != null){
                Log.d("URI","Store: "+store.getGroupID());
                for(Store.Item i: store.uris){
                    Log.d("URI","Store: "+store+", ID: "+i.id+", "+i.uri);
                }
            }

            return store;
        }

        /**
         * Sorts the timestamp keys in ascending order and returns the first Store owned by the
         * current user. Stores without a user ID, or every Store when no user is logged in, are
         * skipped. Any error is logged and gives null.
         */
        static Preferences.Store loadOldest() {

            Preferences.Store store = null;

            try {
                Map<String, String> stores = (Map<String, String>) sharedPreferences.getAll();

                if (stores != null && stores.keySet() != null && stores.keySet().size() > 0) {

                    String currentUserID = Session.getSession().getUserID();

                    // Keys are creation timestamps, so sorting puts the oldest first.
                    List<String> keys = new ArrayList<>(stores.keySet());

                    Collections.sort(keys);

                    for(String key: keys) {

                        String json = stores.get(key);

                        Preferences.Store s = _gson.fromJson(json, Preferences.Store.class);

                        if (s.getUserID() == null || currentUserID == null || !s.getUserID().equals(currentUserID)) {
                            continue;
                        }

                        store = s;
                        Log.d("URI", "oldest: -> " + store.getGroupID());

                        break;
                    }
                }

            } catch (Throwable t) {
                Log.d(TAG, "Issue loading from Preferences", t);
            }

            return store;
        }

        /**
         * Returns the current user's group IDs, oldest first, including any Store with no items
         * left. Stores belonging to other users, or every Store when there is no current user, are
         * deleted unless shouldKeepOtherUsers is true.
         */
        public static List<String> getIncompleteGroupIDs(boolean shouldKeepOtherUsers) {
            List<String> out = new ArrayList<>();

            try {
                Map<String, String> stores = (Map<String, String>) sharedPreferences.getAll();

                if (stores != null && stores.keySet() != null && stores.keySet().size() > 0) {
                    List<String> keys = new ArrayList<>(stores.keySet());

                    Collections.sort(keys);

                    String currentUserID = Session.getSession().getUserID();
                    for (String key : keys) {
                        String json = stores.get(key);
                        Preferences.Store s = _gson.fromJson(json, Preferences.Store.class);
                        if (s.getUserID() == null || currentUserID == null || !s.getUserID().equals(currentUserID)) {
                            if(!shouldKeepOtherUsers) {
                                remove(s);
                            }
                        } else {
                            out.add(s.getGroupID());
                        }
                    }
                }
            } catch (Throwable t) {
                Log.d(TAG, "Issue loading from Preferences", t);
            }

            return out;
        }

        /**
         * Deletes by the creation-timestamp key, so the Store passed in only needs its
         * createTimeStamp to match the saved one.
         */
        public static void remove(Preferences.Store store) {
            editor.remove(store.createTimeStamp);
            editor.apply();
        }

        /**
         * Writes under the same key every time, so saving an existing Store replaces its earlier
         * entry.
         */
        static void save(Preferences.Store store) {
            String json = _gson.toJson(store);
            editor.putString(store.createTimeStamp, json);
            editor.apply();
        }

        /**
         * Removes every pending group, including those of other users.
         */
        public static void removeAll() {
            editor.clear();
            editor.apply();
        }

        /**
         * One pending upload group. uris shrinks as the server acknowledges images, while count
         * keeps the original total; receiptID stays null until the first upload response.
         */
        static class Store {
            final String createTimeStamp;
            /**
             * Not final, so that uploadReceipts can replace the flag on resume.
             */
            boolean removeOnFailure = false;
            final String userID;
            final String groupID;
            final int count;
            final String campaignID;
            final String placementID;
            final String validationType;
            final List<Item> uris;

            String receiptID;

            public Store(String createTimeStamp, boolean removeOnFailure, String userID, String groupID, int count, String campaignID, String placementID, String validationType, List<String> uris) {
                this.createTimeStamp = createTimeStamp;
                this.removeOnFailure = removeOnFailure;
                this.userID = userID;
                this.groupID = groupID;
                this.count = count;
                this.campaignID = campaignID;
                this.placementID = placementID;
                this.validationType = validationType;
                this.uris = new ArrayList<>();

                for(String uri: uris){
                    this.uris.add(new Item(uri));
                }
            }

            boolean hasMoreUris(){
                return !uris.isEmpty();
            }

            /**
             * Returns the head of the list and throws on an empty one, so callers first check
             * hasMoreUris.
             */
            Item getNextItem(){
                return uris.get(0);
            }

            /**
             * Returns the first pending item whose ID appears in imageIDs, or null if none does.
             */
            public Item getAnyImage(List<String> imageIDs){
                for(Item i: uris){
                    Log.d("URI","Image: "+i.id);
                    if(imageIDs.contains(i.getID())){
                        return i;
                    }
                }
                return null;
            }
            /**
             * Removes at most one item for each ID; with pending [A, B, C] and IDs [A, X] the
             * result is [B, C], and unknown IDs are ignored.
             */
            public void removeForImageIDs(List<String> imageIDs){
                for(String iID: imageIDs){
                    Log.d("URI","Image: "+iID);
                    for(int i=0;i<uris.size();i++){
                        Log.d("URI","-> "+uris.get(i).id);
                        if(uris.get(i).id.equals(iID)){
                            uris.remove(i);
                            break;
                        }
                    }
                }
            }

            int getCount(){
                return count;
            }

            int urisLeftCount(){
                return uris.size();
            }

            public String getGroupID() {
                return groupID;
            }

            public String getUserID() {
                return userID;
            }

            /**
             * The local image ID is "SM" followed by a random UUID, made once in the constructor.
             * It is serialized with the Store, so it stays the same across saves and loads, which
             * lets image IDs returned by the server be matched.
             */
            static class Item {
                private final String id;
                private final String uri;

                public Item(String uri) {
                    this.id = "SM"+UUID.randomUUID().toString();
                    this.uri = uri;

                    Log.d("URI","ID: "+id+", URI: "+uri);
                }

                /**
                 * Returns null when the saved URI string is null.
                 */
                Uri getUri() {
                    return uri != null ? Uri.parse(uri) : null;
                }

                public String getID() {
                    return id;
                }
            }
        }
    }

    /**
     * Pulls a code and message out of the server's error maps for ObveFenError, preferring the
     * errors map.
     */
    private static class Errors {
        private final Map<String, Object> error;
        private final Map<String, Object> errors;

        public Errors(Map<String, Object> error, Map<String, Object> errors) {
            this.error = error;
            this.errors = errors;
        }

        public String getCode() {
            // The value is cast to String, so a non-string code would throw.
            return errors != null && errors.get("code") != null ? (String) errors.get("code") : "Unknown code";
        }

        /**
         * Checks errors.message first, then errors.image_validation.images, then its base; each is
         * cast to String, and "UNKNOWN issue" is returned if none is present.
         */
        public String getMessage() {
            if (errors != null) {
                if (errors.get("message") != null) {
                    return (String) errors.get("message");
                }
                if (errors.get("image_validation") != null) {
                    Map imageValidation = (Map) errors.get("image_validation");
                    if (imageValidation.get("images") != null) {
                        return (String) imageValidation.get("images");
                    }
                    if (imageValidation.get("base") != null) {
                        return (String) imageValidation.get("base");
                    }
                }
            }
            return "UNKNOWN issue";
        }

        public Map<String, Object> getRaw() {
            return errors != null ? errors : error;
        }
    }

    /**
     * Looks only at the current user's oldest Store.
     */
    public boolean hasIncompleteReceipts() {
        Preferences.Store s = Preferences.loadOldest();
        return s != null && s.hasMoreUris();
    }

    public List<String> getIncompleteReceiptsUploadIDs(boolean shouldKeepOtherUsers) {
        return Preferences.getIncompleteGroupIDs(shouldKeepOtherUsers);
    }

    /**
     * Always returns null after deleting every pending group for all users.
     */
    public ObveFenError cleanOutIncompleteReceiptUploads() {
        Preferences.removeAll();

        return null;
    }

    /**
     * A null ID returns a ValidationError; an ID with no saved Store is ignored silently.
     */
    public ObveFenError cleanOutIncompleteReceiptUpload(String groupID) {
        ObveFenError returnError = null;

        if (groupID == null) {
            Log.e(TAG, "Failed! Please make sure to provide a valid group ID.");
            return new ObveFenError(ObveFenError.Type.ValidationError, "invalid_group_id",
                    _sessionContext.getString(R.string.invalid_group_id));
        }
        else {
            if(groupID != null) {
                Preferences.Store store = Preferences.loadByGroupID(groupID);
                if(store != null) {
                    Preferences.remove(store);
                }
            }
        }

        return returnError;
    }

    /**
     * Returns the group ID of the current user's oldest Store, or null if that user has none.
     */
    public String getOldestReceipt() {
        Preferences.Store store = Preferences.loadOldest();
        return store != null ? store.getGroupID() : null;
    }

    /**
     * Resumes a group, falling back to the current user's oldest one when groupID is null, by
     * sending its next image. The removeOnFailure argument replaces the flag saved in the Store.
     * It returns an error when no group is found or the request cannot be built, and null when the
     * group has no images left, although nothing is sent then.
     */
    public ObveFenError uploadIncompleteReceipt(String groupID, boolean removeOnFailure) {
        ObveFenError returnError = null;

        // If no group ID is provided, then just pick the oldest one.
        if(groupID == null) {
            groupID = getOldestReceipt();
        }

        if(groupID == null) {
            Log.e(TAG, "Incomplete receipt not found!");
            return new ObveFenError(ObveFenError.Type.ValidationError, "no_incomplete_receipts",
                    _sessionContext.getString(R.string.no_incomplete_receipts));
        } else {
            // Incomplete receipt, try to upload.
            boolean uploadReceiptsWorks = uploadReceipts(groupID, null, removeOnFailure);

            if(!uploadReceiptsWorks) {
                Log.e(TAG, "Incomplete receipt cannot be uploaded!");
                return new ObveFenError(ObveFenError.Type.Unknown, "incomplete_receipt_not_uploaded",
                        _sessionContext.getString(R.string.incomplete_receipt_not_uploaded));
            }
        }

        return returnError;
    }

    /**
     * Sends exactly one image of the group; handleUploads sends each following image after the
     * server answers. UPLOAD, which carries the campaign data and the total image count, is used
     * until the Store has a receiptID, and UPLOAD_CONTINUE after that. It returns false only when
     * no Store is found or building the request throws.
     */
    private boolean uploadReceipts(String groupID, JSONObject data, boolean removeOnFailure) {
        // Pick the store by group ID.
        Preferences.Store store;

        if(groupID != null) {
            store = Preferences.loadByGroupID(groupID);
        } else {
            store = Preferences.loadOldest();
        }

        if (store == null) {
            return false;
        }

        // The Store is saved only when the flag actually changes.
        if (store.removeOnFailure != removeOnFailure) {
            store.removeOnFailure = removeOnFailure;
            Preferences.save(store);
        }

        // baseURL reads this field for UPLOAD_CONTINUE, so it is loaded from the Store before
        // posting.
        receiptId = store.receiptID;

        boolean success;

        try {
            if (store.hasMoreUris()) {
                Preferences.Store.Item item = store.getNextItem();
                if (store.receiptID == null || store.receiptID.isEmpty()) {

                    ImageValidationRequest.Builder ivRequest = new ImageValidationRequest.Builder()
                            .validationType(store.validationType)
                            .campaignId(store.campaignID)
                            .groupID(store.groupID)
                            .placementID(store.placementID)
                            .item(item.id, item.getUri())
                            .imageCount(store.count);

                    if(data != null) {
                        ivRequest.data(data);
                    }

                    ImageValidationRequest request = ivRequest.build();

                    _requestProcessor.postHttp(RECEIPT_KINDS.UPLOAD, getClass(), new HttpRequestBuilder(HttpClient.Method.POST).body(request).build());
                } else if(item != null) {
                    ImageRequest ir = new ImageRequest(groupID, item.getID(), item.getUri());

                    _requestProcessor.postHttp(RECEIPT_KINDS.UPLOAD_CONTINUE, getClass(), new HttpRequestBuilder(HttpClient.Method.POST).body(ir).build());
                }


                // The item stays in the list after it is sent; it is removed only when the
                // response lists its ID.
                Preferences.save(store);
            }

            success = true;

        } catch (Exception e) {
            // The group ID, possibly null, goes in the error's data so that onRequestFailed can
            // find the Store and delete it if its flag says so.
            onRequestFailed(new ObveFenError(
                    ObveFenError.Severity.Hard,
                    ObveFenError.Type.ValidationError, null,
                    "Issue generating Request", e, null, groupID));

            success = false;
        }

        return success;
    }

    /**
     * Replaces the HTTP client that the request processor uses for every later request.
     */
    public void setHttpClient(HttpClient client) {
        _requestProcessor.setHttpClient(client);
    }
}

/*
 * Tests receipt uploads: a multi-image upload with progress callbacks and local broadcasts,
 * fetching receipts, and the server's error when no one is signed in. It also covers uploads that
 * fail for lack of network and are then either resumed or cleaned out. Before each test the
 * manager gets this listener and a fresh HttpClientImpl, leftover incomplete uploads are cleaned
 * out, and a receiver records the progress and uploaded broadcasts as "action:count" strings.
 * Tests that need a failure swap in a client whose isNetworkAvailable returns false.
 */
package com.obvefen.api.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.obvefen.SdkTestBase;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.IdentityManager;
import com.obvefen.api.receipt.data.ImageValidation;
import com.obvefen.api.receipt.data.Receipt;
import com.obvefen.net.http.HttpClientImpl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReceiptsManagerTest extends SdkTestBase {

    static class Receipts implements ReceiptsListener {
        /**
         * A CopyOnWriteArrayList, so progress callbacks can add to it while the test thread reads
         * its size.
         */
        final List<Receipt> progress = new CopyOnWriteArrayList<>();
        volatile Receipt uploaded;
        volatile List<Receipt> fetched;
        volatile ObveFenError failure;

        @Override
        public void onReceiptsFetched(List<Receipt> receipts) {
            fetched = receipts;
        }

        @Override
        public void onReceiptUploaded(Receipt receipt) {
            uploaded = receipt;
        }

        @Override
        public void onProgress(Receipt receipt) {
            progress.add(receipt);
        }

        @Override
        public void onFailure(ObveFenError error) {
            failure = error;
        }
    }

    private final Receipts receipts = new Receipts();
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    private ReceiptsManager manager;

    @Before
    public void getManager() {
        manager = ReceiptsManager.getInstance();
        manager.setListener(receipts);
        manager.setHttpClient(new HttpClientImpl());
        // Cleaning out incomplete uploads here lets each test start with hasIncompleteReceipts
        // false, whatever an earlier test left.
        manager.cleanOutIncompleteReceiptUploads();
        final IntentFilter filter = new IntentFilter(ReceiptsManager.RECEIPT_ONPROGRESS_INTENT);
        filter.addAction(ReceiptsManager.RECEIPT_ONUPLOADED_INTENT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One receiver handles both actions, and the image-count extra is recorded as
                // "null" when absent, as in "receipt_uploaded:null".
                broadcasts.add(intent.getAction() + ":" + intent.getStringExtra(ReceiptsManager.RECEIPT_IMAGE_COUNT));
            }
        }, filter);
    }

    /** Small JPEG photos of a receipt, as files of the app. */
    private static List<Uri> images(int count) throws Exception {
        final List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The files are named receipt0.jpg, receipt1.jpg and so on in the cache dir, so each
            // call overwrites those of earlier calls.
            final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "receipt" + i + ".jpg");
            final Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            // Each image is an 8x8 bitmap saved as a JPEG, with the first white and the rest grey.
            bitmap.eraseColor(i == 0 ? Color.WHITE : Color.GRAY);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            uris.add(Uri.fromFile(file));
        }
        return uris;
    }

    @Test
    public void uploadAReceiptOfThreeImages() throws Exception {
        signUp();
        final String group = manager.uploadReceiptImages(images(3), null, null, null, true);
        await(() -> receipts.uploaded != null);
        // Three images give three progress callbacks. The first receipt is still INCOMPLETE, and
        // the finished upload is PENDING with the group ID the call returned.
        assertEquals(3, receipts.progress.size());
        assertEquals(ImageValidation.ReceiptStatus.INCOMPLETE, receipts.progress.get(0).getStatus());
        assertEquals(ImageValidation.ReceiptStatus.PENDING, receipts.uploaded.getStatus());
        assertEquals(group, receipts.uploaded.getGroupID());
        // The broadcast order is one progress broadcast per image with counts 1, 2 and 3, then the
        // uploaded broadcast with no count.
        assertEquals(Arrays.asList("receipt_progress:1", "receipt_progress:2", "receipt_progress:3", "receipt_uploaded:null"), broadcasts);
        assertFalse(manager.hasIncompleteReceipts());

        assertNull(manager.fetchReceipts(10, 1));
        await(() -> receipts.fetched != null);
        assertEquals(receipts.uploaded.getID(), receipts.fetched.get(0).getID());
        // A negative limit is refused at once with an error that mentions "limit".
        assertTrue(manager.fetchReceipts(-1, 1).toString().contains("limit"));
    }

    @Test
    public void fetchingSignedOutGivesTheServersError() throws Exception {
        signUp();
        IdentityManager.getInstance().logOutUser();
        await(() -> identity.states.contains(IdentityManager.AuthState.LoggedOut));
        // After logout the call is still accepted locally, and the error comes from the server
        // through onFailure.
        assertNull(manager.fetchReceipts(10, 1));
        await(() -> receipts.failure != null);
        assertEquals("No user is signed in.", receipts.failure.getMessage());
    }

    @Test
    public void anUploadThatFailedIsResumed() throws Exception {
        signUp();
        // With the network reported unavailable, the upload fails with an error whose text starts
        // with "Hard", and its group stays listed as the only incomplete upload.
        manager.setHttpClient(new HttpClientImpl() {
            @Override
            public boolean isNetworkAvailable() {
                return false;
            }
        });
        final String group = manager.uploadReceiptImages(images(2), null, null, null, false);
        await(() -> receipts.failure != null && receipts.failure.toString().startsWith("Hard"));
        assertTrue(manager.hasIncompleteReceipts());
        assertEquals(Arrays.asList(group), manager.getIncompleteReceiptsUploadIDs());

        // Restoring a working client lets uploadIncompleteReceipt finish the saved group with both
        // images and clears the incomplete list.
        manager.setHttpClient(new HttpClientImpl());
        assertNull(manager.uploadIncompleteReceipt(group, false));
        await(() -> receipts.uploaded != null);
        assertEquals(2, receipts.uploaded.getImageCount());
        assertFalse(manager.hasIncompleteReceipts());
    }

    @Test
    public void incompleteUploadsAreCleanedOut() throws Exception {
        signUp();
        manager.setHttpClient(new HttpClientImpl() {
            @Override
            public boolean isNetworkAvailable() {
                return false;
            }
        });
        final String first = manager.uploadReceiptImages(images(1), null, null, null, false);
        await(() -> receipts.failure != null && receipts.failure.toString().startsWith("Hard"));
        // Cleaning out the one failed upload leaves nothing to resume, so a resume with a null ID
        // is refused with no_incomplete_receipts.
        assertNull(manager.cleanOutIncompleteReceiptUpload(first));
        assertFalse(manager.hasIncompleteReceipts());
        assertTrue(manager.uploadIncompleteReceipt(null, false).toString().contains("no_incomplete_receipts"));
    }
}

/*
 * Presents an image validation as a Receipt, reusing the fields CoreImageValidation already parsed
 * and adding receipt-only getters. Instances come either from an existing validation, through the
 * copy constructor or upCast, or straight from a request builder. The invalid code and reason are
 * exposed only when the stored status maps to INVALID.
 */
package com.obvefen.core.receipt.data;

import com.obvefen.api.receipt.data.Receipt;
import com.obvefen.api.receipt.data.ReceiptResult;
import com.obvefen.core.receipt.data.requests.ImageValidationRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CoreReceipt extends CoreImageValidation implements Receipt {

    public CoreReceipt(CoreImageValidation copy) {
        super(copy);
    }

    /**
     * Any exception from the copy constructor, such as a NullPointerException when from is null,
     * is logged and turned into a null return, so callers must check the result.
     */
    public static CoreReceipt upCast(CoreImageValidation from) {
        try {
            return new CoreReceipt(from);
        }catch (Exception e){
            android.util.Log.d("TAG", "Exception: " + e);
        } catch (Throwable t) {
            android.util.Log.d("TAG", "Throwable: " + t);
        }
        return null;
    }

    public CoreReceipt(ImageValidationRequest.Builder request) {
        super(request);
    }

    @Override
    public String getCreatedTime() {
        return created_at;
    }

    @Override
    public String getUpdatedTime() {
        return updated_at;
    }

    @Override
    public String getReceiptDate() {
        return receipt_date;
    }

    @Override
    public String getStoreName() {
        return store_name;
    }

    @Override
    public String getInvalidCode() {
        // Only "rejected" or "invalid" status text maps to INVALID. For any other status,
        // including null, this returns null even when a code was stored.
        ReceiptStatus status = convertStringToReceiptStatusType(this.status);
        return (status == ReceiptStatus.INVALID) ? invalid_code : null;
    }

    /**
     * Returns a list of receipt results
     *
     * @return The list of receipt results
     */
    @Override
    public List<ReceiptResult> getResults() {
        // Returns a fresh ArrayList so callers can change it without touching the stored list; the
        // result objects inside are still shared.
        return results != null ? new ArrayList<>(results) : new ArrayList<ReceiptResult>();
    }

    @Override
    public String getInvalidReason() {
        ReceiptStatus status = convertStringToReceiptStatusType(this.status);
        return (status == ReceiptStatus.INVALID) ? invalid_reason : null;
    }

    public enum ReceiptStatusType {
        VALID,
        PENDING,
        INVALID
    }

    /**
     * Copies each field declared directly on source's class, not inherited ones, into the
     * same-named field on target's class. Throws NoSuchFieldException when target's class lacks
     * one.
     */
    public static <T1, T2> void copy(final T1 source, final T2 target) throws IllegalAccessException, NoSuchFieldException {

        Class<?> sourceClass = source.getClass();
        Class<?> targetClass = target.getClass();

        Field[] fields = sourceClass.getDeclaredFields();

        for (Field field : fields) {

            Field targetField = targetClass.getDeclaredField(field.getName());
            // Needed because the fields read and written are usually protected or private; values
            // are assigned by reference, not duplicated.
            field.setAccessible(true);
            targetField.setAccessible(true);
            Object value = field.get(source);
            targetField.set(target, value);
        }
    }
}

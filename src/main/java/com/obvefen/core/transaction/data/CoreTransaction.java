/*
 * Turns one decoded transaction map into a read-only transaction record and maps its text codes to
 * enum values on each getter call. The constructor removes each known key from the map, which
 * changes the caller's map, and keeps the remaining keys as a read-only view. Each enum getter
 * compares the stored string case-sensitively and returns UNKNOWN for null or unmatched text.
 */
package com.obvefen.core.transaction.data;

import com.obvefen.api.transaction.data.Transaction;
import com.obvefen.core.Util;

import java.util.Collections;
import java.util.Map;

public class CoreTransaction implements Transaction {

    private final int balance;

    private final String date;

    private final String description;

    private final int points;

    private final String record_id;

    private final String record_model_id;

    private final String transaction;

    private final String source;

    private final String type;

    private final Map extras;

    public CoreTransaction(Map values) {
        // Balance and points go through Util.intValue with 0 as the fallback. Most other fields
        // are cast directly, so a non-string value there makes the constructor throw
        // ClassCastException.
        balance = Util.intValue(values.remove("balance"), 0);
        date = (String) values.remove("date");
        description = (String) values.remove("description");
        points = Util.intValue(values.remove("points"), 0);
        record_id = (String) values.remove("record_id");
        // record_model_id goes through Util.makeID instead of the plain cast used for record_id.
        record_model_id = Util.makeID(values.remove("record_model_id"));
        transaction = (String) values.remove("transaction");
        source = (String) values.remove("source");
        type = (String) values.remove("type");
        // Writing through this view throws UnsupportedOperationException, but it still reflects
        // later changes the caller makes to the original map.
        extras = Collections.unmodifiableMap(values);
    }

    @Override
    public int getBalance() {
        return balance;
    }

    @Override
    public String getDate() {
        return date;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getPoints() {
        return points;
    }

    @Override
    public String getRecordID() {
        return record_id;
    }

    @Override
    public String getRecordModelID() {
        return record_model_id;
    }

    @Override
    public TransactionKind getTransaction() {
        TransactionKind type = TransactionKind.UNKNOWN;
        // A null code is switched on as the empty string, because a switch on a null String throws
        // NullPointerException. Both end as UNKNOWN, as does a differently cased value such as
        // "Credit".
        switch (transaction != null ? transaction : "") {
            case "credit":
                type = TransactionKind.CREDIT;
                break;
            case "debit":
                type = TransactionKind.DEBIT;
                break;
        }
        return type;
    }

    @Override
    public TransactionSource getSource() {
        // Null becomes the empty string before the switch, as in getTransaction; any value without
        // a matching case, such as "merchant", stays UNKNOWN.
        String s = source != null ? source : "";
        TransactionSource type = TransactionSource.UNKNOWN;
        switch (s) {
            case "achievement":
                type = TransactionSource.ACHIEVEMENT;
                break;
            case "contest":
                type = TransactionSource.CONTEST;
                break;
            case "sponsor":
                type = TransactionSource.SPONSOR;
                break;
            case "merchant_rewards":
                type = TransactionSource.MERCHANT_REWARDS;
                break;
            case "enterprise":
                type = TransactionSource.ENTERPRISE;
                break;
            case "comp":
                type = TransactionSource.COMP;
                break;
            case "used":
                type = TransactionSource.USED;
                break;
        }
        return type;
    }

    @Override
    public TransactionPointsType getType() {
        TransactionPointsType type = TransactionPointsType.UNKNOWN;
        // Case labels do not always match the constant names: "comp" yields COMPED and "sponsor"
        // yields SPONSER.
        switch (this.type != null ? this.type : "") {
            case "donation":
                type = TransactionPointsType.DONATION;
                break;
            case "sweepstakes":
                type = TransactionPointsType.SWEEPSTAKES;
                break;
            case "merchandise":
                type = TransactionPointsType.MERCHANDISE;
                break;
            case "digital":
                type = TransactionPointsType.DIGITAL;
                break;
            case "physical":
                type = TransactionPointsType.PHYSICAL;
                break;
            case "receipt":
                type = TransactionPointsType.RECEIPT;
                break;
            case "loyalty_card":
                type = TransactionPointsType.LOYALTY_CARD;
                break;
            // "achievement" and "sponsor" also appear in getSource, but there they are read from
            // the source field, not type.
            case "achievement":
                type = TransactionPointsType.ACHIEVEMENT;
                break;
            case "historical":
                type = TransactionPointsType.HISTORICAL;
                break;
            case "sponsor":
                type = TransactionPointsType.SPONSER;
                break;
            case "image_validation":
                type = TransactionPointsType.IMAGE_VALIDATION;
                break;
            case "comp":
                type = TransactionPointsType.COMPED;
                break;
            case "offer":
                type = TransactionPointsType.OFFER;
                break;
        }
        return type;
    }

    /**
     * A null map yields null rather than a record, so lists built from this method can hold null
     * elements.
     */
    public static Transaction make(Map values) {
        return values == null ? null : new CoreTransaction(values);
    }

}

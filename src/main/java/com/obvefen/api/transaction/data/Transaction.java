/*
 * Read-only record of one points transaction: the balance, points and description, two record ids,
 * and three enums. The enums say whether it credits or debits, where it came from, and what kind
 * of points it carries, and each of them has UNKNOWN.
 */
package com.obvefen.api.transaction.data;

/**
 * One change of the user's points balance.
 */
public interface Transaction {

    enum TransactionKind {
        CREDIT, DEBIT, UNKNOWN
    }

    enum TransactionSource {
        ACHIEVEMENT, CONTEST, SPONSOR, MERCHANT_REWARDS, ENTERPRISE, COMP, USED, UNKNOWN
    }

    enum TransactionPointsType {
        DONATION, SWEEPSTAKES, MERCHANDISE, DIGITAL, PHYSICAL, RECEIPT, LOYALTY_CARD, ACHIEVEMENT,
        HISTORICAL, SPONSER, IMAGE_VALIDATION, COMPED, OFFER, UNKNOWN
    }

    int getBalance();

    String getDate();

    String getDescription();

    int getPoints();

    String getRecordID();

    String getRecordModelID();

    TransactionKind getTransaction();

    TransactionSource getSource();

    TransactionPointsType getType();
}

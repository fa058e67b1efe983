package com.obvefen.api.identity.data;

/**
 * <p>Represents an sms verification entry.</p>
 */
public interface SMSVerification {

    /**
     * The current status of the verification challenge.
     */
    enum SMSVerificationStatus {
        /**
         * isValid is documented as true for a valid challenge status, which among these constants
         * is VALID.
         */
        VALID,
        PENDING,
        INVALID,
        EXPIRED,
        UNKNOWN
    }

    /**
     * The identifier token that is utilized to track the SMS
     * verification challenge.
     *
     * @return a string value representing the verification identifier.
     */
    String getId();

    /**
     * The mode of the verification challenge.
     *
     * @return a string representing the verification mode.
     */
    String getMode();

    /***************************************************************************
     // Verification Statuses
     ***************************************************************************/

    /**
     * The method to determine if the current verification state is in a valid
     * and usable state.
     *
     * @return true if the current challenge has a valid status, false otherwise.
     */
    boolean isValid();

    /**
     * The current status of the verification challenge.
     *
     * @return a SMSVerificationStatus depicting the status of the challenge.
     */
    SMSVerificationStatus getStatus();
}

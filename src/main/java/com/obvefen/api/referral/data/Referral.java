package com.obvefen.api.referral.data;

/**
 * Interface for a referral object.
 */
public interface Referral {
    /**
     * Every setter returns the builder, so calls can be chained and ended with build(). clientData
     * takes a JSON string rather than a parsed object.
     */
    public static interface Builder {
        /**
         * You can put in any custom key value pairing here
         */
        public Builder clientData(String jsonData);
        public Builder email(String email);
        public Builder referee(String name);
        public Builder origin(String origin);
        public Builder source(String source);
        public Builder phoneNumber(String phoneNumber);
        public Referral build();
    }

    /**
     * Possible states of a referral
     */
    public enum ReferralStatus {
        /**
         * The server reports this status. UNKNOWN is the fallback, so switches over this enum
         * should handle it.
         */
        PENDING,
        ENGAGED,
        REGISTERED,
        CONVERTED,
        LIMIT_PERIOD,
        LIMIT_LIFETIME,
        VOIDED,
        UNKNOWN         // Placed just in case server changes statuses
    }

    public String getID();

    public String getSource();

    public String getReferee();

    public String getEmail();

    public String getPhoneNumber();

    public String getOrigin();

    public String getClientData();

    public String getEngagedTime();

    public String getRegisteredTime();

    public String getConvertedTime();

    public String getVoidedTime();

    public String getPendingTime();

    public int getConversionPoints();

    public ReferralStatus getStatus();
}

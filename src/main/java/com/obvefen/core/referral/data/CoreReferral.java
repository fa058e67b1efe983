/*
 * Holds one referral record, built either from a decoded server map or from a client-side builder.
 * The map constructor pulls each known key out of the map and keeps the remainder as extras. The
 * builder path fills only the six fields a caller supplies when submitting a referral. Getters
 * return stored values unchanged, except the status, which is turned from its raw string into a
 * ReferralStatus on every call.
 */
package com.obvefen.core.referral.data;

import com.obvefen.api.referral.data.Referral;
import com.obvefen.core.Util;

import java.util.Collections;
import java.util.Map;

public class CoreReferral implements Referral {

    /**
     * The builder path sets only these six fields, from referee through client_data; the fields
     * from id onward are filled only by the map constructor.
     */
    private String referee;
    private String email;
    private String tel;
    private String origin;
    private String source;
    private String client_data;

    private String id;
    private String status;
    private String pending_at;
    private String engaged_at;
    private String registered_at;
    private String converted_at;
    private String voided_at;
    private int conversion_points;
    /**
     * Read-only view over the caller's map after the known keys are removed, so it holds just the
     * unrecognised entries; later changes to that same map show through this view.
     */
    private Map extras;

    // Removes all the known fields and stores the rest in
    // extras, so we don't lose anything
    public CoreReferral(Map map) {
        id = Util.makeID(map.remove("id"));
        // Each remove both reads and deletes the key, so the map passed in is changed by this
        // constructor; a value that is present but not a String makes its cast throw
        // ClassCastException.
        referee = (String) map.remove("referee");
        email = (String) map.remove("email");
        tel = (String) map.remove("tel");
        origin = (String) map.remove("origin");
        source = (String) map.remove("source");
        client_data = (String) map.remove("client_data");

        status = (String) map.remove("status");
        pending_at = (String) map.remove("pending_at");
        engaged_at = (String) map.remove("engaged_at");
        registered_at = (String) map.remove("registered_at");
        converted_at = (String) map.remove("converted_at");
        voided_at = (String) map.remove("voided_at");
        conversion_points = Util.intValue(map.remove("conversion_points"), 0);

        extras = Collections.unmodifiableMap(map);
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getReferee() {
        return referee;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPhoneNumber() {
        return tel;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getClientData() {
        return client_data;
    }

    @Override
    public ReferralStatus getStatus() {
        return convertReferralStatus(status);
    }

    @Override
    public String getPendingTime() {
        return pending_at;
    }

    @Override
    public String getEngagedTime() {
        return engaged_at;
    }

    @Override
    public String getRegisteredTime() {
        return registered_at;
    }

    @Override
    public String getConvertedTime() {
        return converted_at;
    }

    @Override
    public String getVoidedTime() {
        return voided_at;
    }

    @Override
    public int getConversionPoints() {
        return conversion_points;
    }

    /**
     * Returns null for a null map instead of letting map.remove throw a NullPointerException, so a
     * missing map yields a missing referral.
     */
    public static CoreReferral make(Map map) {
        return map==null? null : new CoreReferral(map);
    }

    /**
     * A built referral carries only the six caller-supplied fields; id, status and all timestamps
     * stay null, conversion points stay 0 and extras is not set.
     */
    private CoreReferral(Builder builder) {
        referee = builder._referee;
        email = builder._email;
        tel = builder._phoneNumber;
        origin = builder._origin;
        source = builder._source;
        client_data = builder._clientData;
    }

    /**
     * Matches lowercase status strings exactly, since a String switch compares with equals; null
     * or any other value, such as "Pending" or "cancelled", leaves the default UNKNOWN.
     */
    private ReferralStatus convertReferralStatus(String intStatus) {
        ReferralStatus referralStatus = ReferralStatus.UNKNOWN;

        if (intStatus != null)
            switch (intStatus) {
                case "pending":
                    referralStatus = ReferralStatus.PENDING;
                    break;
                case "engaged":
                    referralStatus = ReferralStatus.ENGAGED;
                    break;
                case "registered":
                    referralStatus = ReferralStatus.REGISTERED;
                    break;
                case "converted":
                    referralStatus = ReferralStatus.CONVERTED;
                    break;
                case "limit_period":
                    referralStatus = ReferralStatus.LIMIT_PERIOD;
                    break;
                case "limit_lifetime":
                    referralStatus = ReferralStatus.LIMIT_LIFETIME;
                    break;
                case "voided":
                    referralStatus = ReferralStatus.VOIDED;
                    break;
            }
        return referralStatus;
    }

    /**
     * Collects the submit-time fields; each setter returns the same builder for chaining, and each
     * call to build makes a new CoreReferral from the values set so far.
     */
    public static class Builder implements Referral.Builder {

        private String _referee;
        private String _email;
        private String _phoneNumber;
        private String _origin;
        private String _source;
        private String _clientData;

        @Override
        public Referral build() {
            return new CoreReferral(this);
        }

        @Override
        public Referral.Builder referee(String referee) {
            this._referee = referee;
            return this;
        }

        @Override
        public Referral.Builder email(String email) {
            this._email = email;
            return this;
        }

        @Override
        public Referral.Builder phoneNumber(String phoneNumber) {
            this._phoneNumber = phoneNumber;
            return this;
        }

        @Override
        public Referral.Builder origin(String origin) {
            this._origin = origin;
            return this;
        }

        @Override
        public Referral.Builder source(String source) {
            this._source = source;
            return this;
        }

        @Override
        public Referral.Builder clientData(String clientData) {
            this._clientData = clientData;
            return this;
        }
    }
}

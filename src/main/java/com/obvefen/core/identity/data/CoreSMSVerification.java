/*
 * Parses a verification result from a response map. make detaches the nested "verification" map,
 * and the constructor takes id, status and mode out of it, keeping the rest as a read-only extras
 * view. The raw status string is kept and turned into an SMSVerificationStatus on each getStatus
 * call, and toString maps that enum back to a string.
 */
package com.obvefen.core.identity.data;

import com.obvefen.api.identity.data.SMSVerification;
import com.obvefen.core.Util;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class CoreSMSVerification
implements SMSVerification {

    /*
     * ID of the verification code request.
     */
    private String id;
    /*
     * High level status of the verification code. One of "valid", "invalid", "pending", "expired", "unknown"
     */
    private String status;
    /*
     * How this verification request was sent.
     */
    private String mode;
    /*
     * Extras from the received map.
     */
    private final Map extras;

    /**
     * Removes the three known keys from the map passed in, so the caller's map is changed and the
     * live extras view holds only what remains.
     */
    public CoreSMSVerification(Map verificationMap) {
        this.id = Util.makeID(verificationMap.remove("id"));
        this.status = (String) verificationMap.remove("status");
        this.mode = (String) verificationMap.remove("mode");
        this.extras = Collections.unmodifiableMap(verificationMap);
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public SMSVerificationStatus getStatus() {
        return statusFromString(this.status);
    }

    @Override
    public String getMode() {
        return this.mode;
    }

    @Override
    public boolean isValid() {
        // Compares the raw string, which is true in exactly the case where getStatus returns
        // VALID.
        return this.status != null && this.status.equals("valid");
    }

    @Override
    public String toString() {
        // The status goes through both conversions, so an unrecognized raw value such as "VALID"
        // prints as "unknown".
        return String.format(Locale.US, "ID: %s, Status: %s, Type: %s",
                this.id, stringFromStatus(this.getStatus()), this.mode);
    }

    private SMSVerificationStatus statusFromString(String status) {
        SMSVerificationStatus verificationStatus;

        if (status == null) {
            return SMSVerificationStatus.UNKNOWN;
        }

        switch (status) {
            case "valid":
                verificationStatus = SMSVerificationStatus.VALID;
                break;
            case "invalid":
                verificationStatus = SMSVerificationStatus.INVALID;
                break;
            case "pending":
                verificationStatus = SMSVerificationStatus.PENDING;
                break;
            case "expired":
                verificationStatus = SMSVerificationStatus.EXPIRED;
                break;
            default:
                verificationStatus = SMSVerificationStatus.UNKNOWN;
                break;
        }

        return verificationStatus;
    }

    /**
     * statusFromString never returns null, so getStatus always gives this switch a value.
     */
    private String stringFromStatus(SMSVerificationStatus status) {
        String statusString;

        switch (status) {
            case VALID:
                statusString = "valid";
                break;
            case INVALID:
                statusString = "invalid";
                break;
            case PENDING:
                statusString = "pending";
                break;
            case EXPIRED:
                statusString = "expired";
                break;
            case UNKNOWN:
            default:
                statusString = "unknown";
                break;
        }

        return statusString;
    }

    public static SMSVerification make(Map raw) {
        // Removes "verification" from raw, so the caller's map loses it; a null raw, or a missing
        // or null entry, yields null instead of an object.
        final Map verificationMap = (raw == null) ? null : (Map) raw.remove("verification");
        return (verificationMap == null) ? null : new CoreSMSVerification(verificationMap);
    }
}

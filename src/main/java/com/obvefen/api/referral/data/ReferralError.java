package com.obvefen.api.referral.data;

import com.obvefen.api.ObveFenError;

/**
 * Interface for a referral error object.
 */
public interface ReferralError {

    /**
     * Gets the referral associated with the error
     *
     * @return the referral
     */
    Referral getReferral();

    /**
     * Gets the error information
     *
     * @return the error
     */
    ObveFenError getError();

}

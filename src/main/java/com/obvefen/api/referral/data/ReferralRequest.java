/*
 * Declares a referral request, whose builder takes the referrals to send and a referrer string
 * before build() creates it.
 */
package com.obvefen.api.referral.data;

import java.util.List;

/**
 * Interface for a referral request object.
 */
public interface ReferralRequest {
    public interface Builder {
        public ReferralRequest build();
        public Builder referrals(List<Referral> referrals);
        public Builder referrer(String referrer);
    }

    public String checkRequest();
}

/*
 * Bundles a referrer with its list of referrals and checks the list before use: checkRequest
 * returns null when the request passes, or a message describing the first problem found.
 */
package com.obvefen.core.referral.data;

import com.obvefen.api.referral.data.Referral;
import com.obvefen.api.referral.data.ReferralRequest;
import com.obvefen.core.Util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CoreReferralRequest implements ReferralRequest {

    private final String referrer;
    private final List<Referral> referrals;

    public CoreReferralRequest(Builder builder) {
        referrer = builder._referrer;
        // The list is the same object handed to the builder, not a copy, so later changes to it
        // affect checkRequest.
        referrals = builder._referrals;
    }

    @Override
    public String checkRequest() {
        if (referrals != null && referrals.size() > 0) {
            Set<String> emails = new HashSet<>();

            for (Referral r : referrals) {
                if (!Util.isEmailValid(r.getEmail()))
                    return "Missing email address";
                else if (emails.contains(r.getEmail()))
                    return String.format("Duplicate email address: %s", r.getEmail());
                else
                    emails.add(r.getEmail());
            }
        } else
            return "There are no referrals in request";

        return null;
    }

    public static class Builder implements ReferralRequest.Builder {

        private String _referrer;
        private List<Referral> _referrals;
        @Override
        public ReferralRequest build() {
            return new CoreReferralRequest(this);
        }

        @Override
        public ReferralRequest.Builder referrer(String referrer) {
            _referrer = referrer;
            return this;
        }

        @Override
        public ReferralRequest.Builder referrals(List<Referral> referrals) {
            _referrals = referrals;
            return this;
        }
    }
}

package com.obvefen.api.referral;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.referral.data.Referral;
import com.obvefen.api.referral.data.ReferralError;
import com.obvefen.core.base.BaseManager;

import java.util.List;

/**
 * Provides events that notifies the developer of processing results.
 */
public interface ReferralsListener extends BaseManager.CallbackFromManager {

    /**
     * Called when fetch referrals call has completed.
     *
     * @param referrals    List of received referrals.
     */
    public void onReferralsFetched(List<Referral> referrals);

    /**
     * Called when send referrals call has completed. Contains list of referral request errors that have occurred.
     * All info on the individual referrals has not changed.
     *
     * @param successfulReferrals   List of successfully sent referrals.
     * @param invalidReferrals      List of referrals that were incorrectly configured.
     * @param error                 Any server error that may have happened.
     */
    public void onReferralsSent(List<Referral> successfulReferrals,
                                List<ReferralError> invalidReferrals, ObveFenError error);

    /**
     * Called any error is encountered.
     *
     * @param error               error data
     */
    public void onFailure(ObveFenError error);

}

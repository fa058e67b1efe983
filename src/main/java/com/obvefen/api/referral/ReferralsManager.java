package com.obvefen.api.referral;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.referral.data.Referral;
import com.obvefen.api.referral.data.ReferralError;
import com.obvefen.api.referral.data.ReferralRequest;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.referral.ReferralsController;
import com.obvefen.core.referral.data.CoreReferral;
import com.obvefen.core.referral.data.CoreReferralRequest;

import java.util.Collections;
import java.util.List;

/**
 * Class in charge of managing referrals.
 */
public class ReferralsManager extends BaseManager implements ReferralsController.FromReferralsController {
    private static final String TAG = "ObveFen.Referral";

    /**
     * getInstance() creates this lazily on the first call and reuses it after that.
     */
    private static ReferralsManager instance = null;
    private final ReferralsController _referralsController;


    /**
     * Access the singleton for the referrals manager.
     */
    public static ReferralsManager getInstance() {
        if (instance == null) {
            instance = new ReferralsManager();
        }

        return instance;
    }

    /**
     * The constructor is public, so instances besides the singleton can exist, each with its own
     * controller and its own listener.
     */
    public ReferralsManager() {
        _referralsController = new ReferralsController(this);
    }

    /**
     * Fetch a referral from it's ID.
     *
     * @param referralID    ID of referral to fetch
     *
     * @return ObveFenError object. If null was returned, something bad happened.
     */
    public ObveFenError fetchReferralWithID(String referralID) {
        return _referralsController.fetchReferralWithID(referralID);
    }

    /**
     * Fetch all past referrals
     *
     * @return ObveFenError object. If null was returned, something bad happened.
     */
    public ObveFenError fetchReferrals() {
        return _referralsController.fetchReferrals();
    }

    /**
     * Method for accessing the last fetched referrals. To fetch new referrals, use the fetchReferrals() method.
     *
     * @return    List of referrals previously fetched.
     */
    public List<Referral> getReferrals() {
        // Read-only view over the controller's list. Modifying it throws, and later changes the
        // controller makes are still visible through it.
        return Collections.unmodifiableList(_referralsController.getReferrals());
    }

    /**
     * Create a referral object from a builder.
     *
     * @return    Object creation builder.
     */
    public static Referral.Builder referralBuilder() {
        // Static, so referrals can be built without first obtaining the manager instance.
        return new CoreReferral.Builder();
    }

    /**
     * Create a referral request object from a builder.
     *
     * @return    Referral request object builder.
     */
    public static ReferralRequest.Builder referralRequestBuilder() {
        // Static like referralBuilder(). The request it builds is what sendReferrals() expects.
        return new CoreReferralRequest.Builder();
    }

    /**
     * Send out a list of referrals.
     * If any incorrectly configured referral is detected, onReferralsSent is notified.
     *
     * @param referralRequest       Request object that contains list of referrals to send.
     *
     * @return ObveFenError object. If null was returned, something bad happened
     */
    public ObveFenError sendReferrals(ReferralRequest referralRequest) {
        return _referralsController.sendReferrals(referralRequest);
    }

    /***** LISTENER PROCESSING *****/

    @Override
    public void onReferralsFetched(final List<Referral> referrals) {
        // Delivered later on the handler's thread, and only if a listener is set when the task
        // runs. Unlike the receipt callbacks, the list is passed without a read-only wrapper.
        handler.post(new Runnable() {
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    final ReferralsListener listener = (ReferralsListener) _developerListener.get();
                    listener.onReferralsFetched(referrals);
                }
            }
        });
    }

    @Override
    public void onReferralsSent(final List<Referral> successReferrals,
                                final List<ReferralError> errorReferrals,
                                final ObveFenError error) {
        // All three values are forwarded as received, including a null error. Any of the three may
        // carry results, so the listener should inspect each one.
        handler.post(new Runnable() {
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    final ReferralsListener listener = (ReferralsListener) _developerListener.get();
                    listener.onReferralsSent(successReferrals, errorReferrals, error);
                }
            }
        });
    }

    @Override
    public void onFailure(final ObveFenError error) {
        // Same dispatch as the other callbacks: if no listener is set when the task runs, the
        // error is dropped.
        handler.post(new Runnable() {
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    final ReferralsListener listener = (ReferralsListener) _developerListener.get();
                    listener.onFailure(error);
                }
            }
        });
    }
}

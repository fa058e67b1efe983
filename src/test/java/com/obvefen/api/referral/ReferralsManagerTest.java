/*
 * Sends referrals, repeats one to see it refused, then fetches all referrals and one by ID, all
 * for a single signed-up user. onReferralsSent carries both the successful referrals and the
 * per-referral errors. answered marks that the callback ran, because either list can be null.
 */
package com.obvefen.api.referral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvefen.SdkTestBase;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.referral.data.Referral;
import com.obvefen.api.referral.data.ReferralError;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReferralsManagerTest extends SdkTestBase {

    static class Referrals implements ReferralsListener {
        volatile List<Referral> fetched;
        volatile List<Referral> sent;
        volatile List<ReferralError> refused;
        volatile boolean answered;

        @Override
        public void onReferralsFetched(List<Referral> referrals) {
            fetched = referrals;
        }

        @Override
        public void onReferralsSent(List<Referral> successfulReferrals, List<ReferralError> errors, ObveFenError error) {
            sent = successfulReferrals;
            refused = errors;
            answered = true;
        }

        @Override
        public void onFailure(ObveFenError error) {
        }
    }

    private final Referrals referrals = new Referrals();

    private static Referral friend(String email) {
        // Every referral built here has the referee "Friend" and differs only by email.
        return ReferralsManager.referralBuilder().email(email).referee("Friend").build();
    }

    @Test
    public void sendFetchAndFetchOne() throws Exception {
        final ReferralsManager manager = ReferralsManager.getInstance();
        manager.setListener(referrals);
        signUp();
        // An invalid email makes the request fail at once with "failed_request" in the error.
        assertTrue(manager.sendReferrals(ReferralsManager.referralRequestBuilder()
                .referrals(Collections.singletonList(friend("not-an-email"))).build()).toString().contains("failed_request"));

        assertNull(manager.sendReferrals(ReferralsManager.referralRequestBuilder().referrer("Me")
                .referrals(Arrays.asList(friend("a@example.com"), friend("b@example.com"))).build()));
        await(() -> referrals.answered);
        assertEquals(2, referrals.sent.size());
        assertEquals("Friend", referrals.sent.get(0).getReferee());
        // Reset so the next await waits for the next send's answer.
        referrals.answered = false;

        manager.sendReferrals(ReferralsManager.referralRequestBuilder().referrals(Collections.singletonList(friend("a@example.com"))).build());
        await(() -> referrals.answered);
        assertNull(referrals.sent);
        assertEquals("a@example.com", referrals.refused.get(0).getReferral().getEmail());

        assertNull(manager.fetchReferrals());
        await(() -> referrals.fetched != null);
        // Only the two accepted referrals are fetched, and the refused repeat adds none.
        assertEquals(2, referrals.fetched.size());
        assertEquals("Friend", referrals.fetched.get(1).getReferee());
        referrals.fetched = null;

        final String id = manager.getReferrals().get(1).getID();
        assertNull(manager.fetchReferralWithID(id));
        await(() -> referrals.fetched != null);
        assertEquals("b@example.com", referrals.fetched.get(0).getEmail());
    }
}

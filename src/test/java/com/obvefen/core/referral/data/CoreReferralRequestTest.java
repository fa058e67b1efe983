/*
 * Checks ReferralRequest.checkRequest, which returns null for an acceptable request and an error
 * message otherwise. The cases are an empty list, a referral without an email, a repeated email,
 * and two distinct emails.
 */
package com.obvefen.core.referral.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvefen.api.referral.ReferralsManager;
import com.obvefen.api.referral.data.Referral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CoreReferralRequestTest {

    private static Referral friend(String email) {
        return ReferralsManager.referralBuilder().email(email).build();
    }

    @Test
    public void requestsAreChecked() {
        // An empty referral list is refused with its own message.
        assertEquals("There are no referrals in request",
                ReferralsManager.referralRequestBuilder().referrals(Collections.<Referral>emptyList()).build().checkRequest());
        // A referral built without an email is refused.
        assertEquals("Missing email address",
                ReferralsManager.referralRequestBuilder().referrals(Collections.singletonList(friend(null))).build().checkRequest());
        // A repeated email is refused, and the message names the repeated address.
        assertEquals("Duplicate email address: a@example.com", ReferralsManager.referralRequestBuilder()
                .referrals(Arrays.asList(friend("a@example.com"), friend("a@example.com"))).build().checkRequest());
        // Two distinct emails pass, shown by a null result.
        assertNull(ReferralsManager.referralRequestBuilder()
                .referrals(Arrays.asList(friend("a@example.com"), friend("b@example.com"))).build().checkRequest());
    }
}

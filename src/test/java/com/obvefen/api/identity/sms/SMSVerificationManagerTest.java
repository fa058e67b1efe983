/*
 * Walks one phone number through SMS verification: send, check and fetch, each reply landing in
 * its own listener field. The code is read back from the test server's SMS outbox, so no phone is
 * needed. A too-short number is rejected first, through the returned error.
 */
package com.obvefen.api.identity.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvefen.SdkTestBase;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.data.SMSVerification;

import org.junit.Test;

public class SMSVerificationManagerTest extends SdkTestBase {

    static class Verifications implements SMSVerificationListener {
        volatile SMSVerification sent;
        volatile SMSVerification checked;
        volatile SMSVerification fetched;

        @Override
        public void onSMSVerificationMessageSent(SMSVerification verification) {
            sent = verification;
        }

        @Override
        public void onSMSVerificationCodeChecked(SMSVerification verification) {
            checked = verification;
        }

        @Override
        public void onSMSVerificationFetched(SMSVerification verification) {
            fetched = verification;
        }

        @Override
        public void onFailure(ObveFenError error) {
        }
    }

    private final Verifications verifications = new Verifications();

    @Test
    public void sendCheckAndFetchTheCode() throws Exception {
        final SMSVerificationManager manager = SMSVerificationManager.getInstance();
        manager.setListener(verifications);
        signUp();
        // "12" is rejected synchronously, with the reason in the returned error.
        assertTrue(manager.sendSMSVerificationMessage("12").toString().contains("Please provide a valid phone number."));

        assertNull(manager.sendSMSVerificationMessage("+1 555 123 4567"));
        await(() -> verifications.sent != null);
        assertEquals(SMSVerification.SMSVerificationStatus.PENDING, verifications.sent.getStatus());
        // The last outbox entry is the newest text: index 0 is the number, index 1 the message
        // body.
        final String[] text = server.smsOutbox.get(server.smsOutbox.size() - 1);
        assertEquals("+1 555 123 4567", text[0]);

        // Every non-digit is stripped from the body and what remains is used as the code, so the
        // body must contain no other digits.
        assertNull(manager.checkSMSVerificationCode(text[1].replaceAll("[^0-9]", "")));
        await(() -> verifications.checked != null);
        assertEquals(SMSVerification.SMSVerificationStatus.VALID, verifications.checked.getStatus());

        assertNull(manager.fetchSMSVerification());
        await(() -> verifications.fetched != null);
        // A later fetch still reports VALID, so the checked status persists past the check call.
        assertEquals(SMSVerification.SMSVerificationStatus.VALID, verifications.fetched.getStatus());
    }
}

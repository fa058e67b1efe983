/*
 * Callbacks that SMSVerificationManager posts through its handler to the registered listener, one
 * for each finished send, code check or fetch. onFailure is called for a failed request, and the
 * manager skips the call when no listener is held.
 */
package com.obvefen.api.identity.sms;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.data.SMSVerification;
import com.obvefen.core.base.BaseManager;

/**
 * @publicApi
 *
 * Receive notifications from SMSVerificationManager.
 * @see SMSVerificationManager#getInstance()
 *
 */
public interface SMSVerificationListener extends BaseManager.CallbackFromManager {

    void onSMSVerificationMessageSent(SMSVerification smsVerification);

    void onSMSVerificationCodeChecked(SMSVerification smsVerification);

    void onSMSVerificationFetched(SMSVerification smsVerification);

    void onFailure(ObveFenError error);
}

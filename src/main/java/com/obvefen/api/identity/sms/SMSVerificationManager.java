package com.obvefen.api.identity.sms;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.data.SMSVerification;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.identity.SMSVerificationController;

/**
 * @publicApi
 *
 * The manager to perform SMS verification.
 * @see SMSVerification
 * @see #getInstance()
 *
 */
public class SMSVerificationManager extends BaseManager implements SMSVerificationController.FromSMSVerificationController {

    private static final String TAG = "ObveFen.Identity";

    private static SMSVerificationManager instance = null;

    private final SMSVerificationController _smsVerificationController;

    /**
     * Creates the single shared instance on first call; later calls return that same object, so
     * only one controller is ever built here.
     */
    public static SMSVerificationManager getInstance() {
        if (null == instance) {
            instance = new SMSVerificationManager();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain a manager; the controller receives this
     * manager as its callback target.
     */
    private SMSVerificationManager() {
        _smsVerificationController = new SMSVerificationController(this);
    }

    /**
     * Asynchronously sending SMS verification message to the user.
     * @param phoneNumber User's phone number.
     * @return
     */
    public ObveFenError sendSMSVerificationMessage(String phoneNumber) {
        // The returned error comes straight from the controller; the outcome arrives later through
        // the listener.
        return _smsVerificationController.sendSMSVerificationMessage(phoneNumber);
    }

    /**
     * Asynchronously checking SMS verification code.
     * Developers should pass in the verification code users received and entered in the UI
     * and see if it matches with the code stored.
     * @param code SMS verification code
     * @return
     */
    public ObveFenError checkSMSVerificationCode(String code) {
        return _smsVerificationController.checkSMSVerificationCode(code);
    }

    /**
     * Asynchronously retrieving SMSVerification object.
     * @return
     */
    public ObveFenError fetchSMSVerification() {
        return _smsVerificationController.fetchSMSVerification();
    }

    /**
     * Internal callback triggered when SMS verification message has been sent.
     * @param smsVerification
     * @hide
     */
    public void onSMSVerificationMessageSent(final SMSVerification smsVerification) {
        // The listener is looked up when the runnable runs, not when this callback arrives. If
        // none is set by then, the result is dropped without error.
        handler.post(new Runnable() {
            public void run() {
                if (null != _developerListener && null != _developerListener.get()) {
                    SMSVerificationListener listener = (SMSVerificationListener) _developerListener.get();
                    listener.onSMSVerificationMessageSent(smsVerification);
                }
            }
        });
    }

    /**
     * Internal callback triggered when SMS verification code has been checked.
     * @param smsVerification
     * @hide
     */
    public void onSMSVerificationCodeChecked(final SMSVerification smsVerification) {
        // Same delivery rule as onSMSVerificationMessageSent: looked up at run time, dropped when
        // no listener is set.
        handler.post(new Runnable() {
            public void run() {
                if (null != _developerListener && null != _developerListener.get()) {
                    SMSVerificationListener listener = (SMSVerificationListener) _developerListener.get();
                    listener.onSMSVerificationCodeChecked(smsVerification);
                }
            }
        });
    }

    /**
     * Internal callback triggered when SMS verification has been retrieved.
     * @param smsVerification
     * @hide
     */
    public void onSMSVerificationFetched(final SMSVerification smsVerification) {
        // Same delivery rule as the other callbacks.
        handler.post(new Runnable() {
            public void run() {
                if (null != _developerListener && null != _developerListener.get()) {
                    SMSVerificationListener listener = (SMSVerificationListener) _developerListener.get();
                    listener.onSMSVerificationFetched(smsVerification);
                }
            }
        });
    }

    /**
     * Internal callback triggered when any request process failed.
     * @param error
     * @hide
     */
    public void onFailure(final ObveFenError error) {
        // Reports failures from any of the three requests through the same posted, run-time
        // lookup.
        handler.post(new Runnable() {
            public void run() {
                if (null != _developerListener && null != _developerListener.get()) {
                    SMSVerificationListener listener = (SMSVerificationListener) _developerListener.get();
                    listener.onFailure(error);
                }
            }
        });
    }
}

/*
 * Holds a verification code inside a private nested Code object, so the data is shaped as
 * verification.code.
 */
package com.obvefen.core.identity.data;

public class VerificationCode {
    private Code verification;

    public VerificationCode(String verificationCode) {
        this.verification = new Code(verificationCode);
    }

    private class Code {
        private String code;

        public Code(String verificationCode) {
            this.code = verificationCode;
        }
    }
}

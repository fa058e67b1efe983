/*
 * Holds a phone number inside a private nested User object, so the data is shaped as user.phone.
 */
package com.obvefen.core.identity.data;

public class SendCodeRequest {
    private User user;

    public SendCodeRequest(String phoneNumber) {
        this.user = new User(phoneNumber);
    }

    private class User {
        private String phone;

        private User(String phoneNumber) {
            this.phone = phoneNumber;
        }
    }
}

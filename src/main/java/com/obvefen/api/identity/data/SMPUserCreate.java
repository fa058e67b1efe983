package com.obvefen.api.identity.data;

/**
 * The email and password of a user to create; sent as the request's "user", so its field names
 * are the JSON keys.
 */
public class SMPUserCreate {

    private String email;
    private String password;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}

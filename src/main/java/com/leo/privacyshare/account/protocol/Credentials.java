/*
 * Plain holder for a token, an email and a password, with getters and setters and no other logic
 * or validation.
 */
package com.leo.privacyshare.account.protocol;

public final class Credentials {
    private String token;
    private String email;
    private String password;

    public final String getToken() {
        return this.token;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final String getEmail() {
        return this.email;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final String getPassword() {
        return this.password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }
}

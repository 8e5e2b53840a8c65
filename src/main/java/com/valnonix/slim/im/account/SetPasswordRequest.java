/*
 * Set-password body that identifies the terminal by tid and tstoken and sends the password as
 * new_password.
 */
package com.valnonix.slim.im.account;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SetPasswordRequest {

    public final long tid;
    @JsonProperty(value = "tstoken") public final String tsToken;
    @JsonProperty(value = "new_password") public final String password;

    public SetPasswordRequest(long tid, String tsToken, String password) {
        this.tid = tid;
        this.tsToken = tsToken;
        this.password = password;
    }
}

/*
 * Password change body with email, old and new password; the two passwords are serialized as
 * oldpass and newpass.
 */
package com.valnonix.slim.im.account;

public final class ResetPasswordRequest {

    public final String email;
    public final String oldpass;
    public final String newpass;

    public ResetPasswordRequest(String email, String oldPass, String newPass) {
        this.email = email;
        this.oldpass = oldPass;
        this.newpass = newPass;
    }
}

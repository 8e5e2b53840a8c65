/*
 * Request body for registering an account; email and password are serialized under their field
 * names.
 */
package com.valnonix.slim.im.account;

public class AccountRegisterRequest {

    public final String email;
    public final String password;
    public AccountRegisterRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }

}

/*
 * Trial signup data holding an email and a company name, both final.
 */
package com.valnonix.slim.im.account;

public class UserTrialRequest {
    public final String email;
    public final String company;

    public UserTrialRequest(String email, String company) {
        this.email = email;
        this.company = company;
    }
}

/*
 * Builds the activation request body, which holds the email and the validation token sent as
 * validation_token.
 */
package com.valnonix.slim.im.account;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class AccountActivateRequest extends DeviceRequest {

    public final String email;
    @JsonProperty(value = "validation_token") public final String validationToken;

    public AccountActivateRequest(String email, String validationToken) {
        // Passes the email as the device user and no password, so the inherited user section
        // carries a null password.
        super(email, null);
        this.email = email;
        this.validationToken = validationToken;
    }
}

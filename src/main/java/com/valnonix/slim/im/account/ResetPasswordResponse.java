/*
 * Password change reply that adds a description read from result_desc.
 */
package com.valnonix.slim.im.account;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class ResetPasswordResponse extends ApiResponse {

    @JsonProperty(value = "result_desc") public String resultDes;
}

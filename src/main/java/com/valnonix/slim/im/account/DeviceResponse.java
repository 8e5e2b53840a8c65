/*
 * Registration or activation reply that adds the tid and tstoken values to the result code.
 */
package com.valnonix.slim.im.account;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class DeviceResponse extends ApiResponse {

    @JsonProperty(value = "tid") public long terminalId;
    @JsonProperty(value = "tstoken") public String tsToken;

}

/*
 * Logout body that names the host by host_id and carries the session token.
 */
package com.valnonix.slim.im.account;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class LogoutRequest {

    @JsonProperty(value = "host_id") public final long hostId;
    public final String token;

    public LogoutRequest(long hostId, String token) {
        this.hostId = hostId;
        this.token = token;
    }
}

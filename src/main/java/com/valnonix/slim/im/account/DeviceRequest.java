/*
 * Builds the device registration body from three parts: a device section read from Device.CURRENT,
 * a user section with email and password, and terminal_type fixed to device.
 */
package com.valnonix.slim.im.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valnonix.slim.im.core.protocol.Device;

public class DeviceRequest {
    public final DeviceBody device = new DeviceBody();
    public final UserBody user = new UserBody();

    @JsonProperty(value = "terminal_type") public final String terminalType;

    /**
     * The password may be null, as AccountActivateRequest passes it that way.
     */
    public DeviceRequest(String user, String password) {
        this.user.email = user;
        this.user.password = password;
        terminalType = "device";
    }

    /**
     * DeviceBody and UserBody are inner (non-static) classes, so each instance is tied to its
     * enclosing request; deviceId is serialized as device_id.
     */
    public final class DeviceBody {
        public final String os = Device.CURRENT.os;
        public final String version = Device.CURRENT.version;
        public final String model = Device.CURRENT.model;
        @JsonProperty(value = "device_id") public final String deviceId = Device.CURRENT.id;
    }

    public final class UserBody {
        public String email;
        public String password;
    }
}

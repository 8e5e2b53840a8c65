/*
 * Builds the account creation body: a mailbox entity built from the given profile, plus a snapshot
 * of the current device's os, version, model and id.
 */
package com.valnonix.slim.im.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valnonix.slim.common.models.mail.MailboxEntity;
import com.valnonix.slim.common.models.mail.MailboxProfile;
import com.valnonix.slim.im.core.protocol.Device;

public class AccountCreateRequest {

    public final MailboxEntity mailbox;
    public final DeviceEntry device;

    public AccountCreateRequest(MailboxProfile mailboxProfile) {
        this.mailbox = new MailboxEntity(mailboxProfile);
        this.device = new DeviceEntry();
    }

    /**
     * Each field is copied from Device.CURRENT when the entry is constructed, so the request
     * carries the device values from that moment; deviceId is serialized as device_id.
     */
    private static class DeviceEntry {
        public final String os = Device.CURRENT.os;
        public final String version = Device.CURRENT.version;
        public final String model = Device.CURRENT.model;
        @JsonProperty(value = "device_id") public final String deviceId = Device.CURRENT.id;
    }
}

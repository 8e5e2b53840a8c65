/*
 * Builds a JSON-annotated snapshot of a mailbox from a MailboxProfile. Account fields are copied
 * directly. The incoming and outgoing HostAuth objects are flattened into host, port and
 * security-string triples under properties. The JsonProperty names set the serialized keys, such
 * as email_address, disp_name, recv_server and send_server.
 */
package com.valnonix.slim.common.models.mail;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valnonix.slim.im.common.provider.HostAuth;

public class MailboxEntity {

    @JsonProperty("email_address")
    public final String emailAddress;

    @JsonProperty("login_name")
    public final String loginName;

    public final String password;

    @JsonProperty("disp_name")
    public final String displayName;

    public final String protocol;

    public final String provider;


    private static class Properties {
        @JsonProperty("recv_server")
        public Server incoming;

        @JsonProperty("send_server")
        public Server outgoing;

        private static class Server {
            public String host;
            public int port;
            public String ssl;
        }
    }

    public final Properties properties;

    /**
     * Both profile.getRecvAuth() and profile.getSendAuth() are dereferenced directly, so the
     * profile must yield non-null receive and send HostAuth values.
     */
    public MailboxEntity(MailboxProfile profile) {
        emailAddress = profile.address;
        // The login name is always the email address; the profile has no separate login field
        // here.
        loginName = profile.address;
        password = profile.password;

        displayName = profile.displayName;

        // Protocol is fixed to "imap" and does not copy profile.protocol.
        protocol = "imap";
        provider = profile.provider;

        properties = new Properties();
        properties.incoming = new Properties.Server();
        HostAuth recvAuth = profile.getRecvAuth();
        properties.incoming.host = recvAuth.getAddress();
        properties.incoming.port = recvAuth.getPort();
        properties.incoming.ssl = recvAuth.getSecureTypeString();

        properties.outgoing = new Properties.Server();
        HostAuth sendAuth = profile.getSendAuth();
        properties.outgoing.host = sendAuth.getAddress();
        properties.outgoing.port = sendAuth.getPort();
        properties.outgoing.ssl = sendAuth.getSecureTypeString();
    }
}

/*
 * Builds a MailboxProfile from a JSON object: top-level fields fill the profile, and the
 * properties.send_server and properties.recv_server objects each become a HostAuth holding host,
 * port and a security flag chosen by resolveSSLFlag. The updated time is scaled with
 * ApiTransformer.convertTimeInterval.
 */
package com.valnonix.slim.common.helpers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.common.models.mail.MailboxProfile;
import com.valnonix.slim.im.common.provider.HostAuth;

import java.io.IOException;

/**
 * This is the helper to deserialize json string to mailbox profile.
 *
 */
public class MailboxProfileDeserializer extends JsonDeserializer<MailboxProfile> {

    @Override
    public MailboxProfile deserialize(JsonParser parser, DeserializationContext context)
            throws IOException {
        JsonNode node = parser.getCodec().readTree(parser);

        MailboxProfile profile = new MailboxProfile();
        // get returns null for an absent key, so every field read here, including properties and
        // both server objects, must be present or deserialization fails with a
        // NullPointerException.
        profile.updatedTime = ApiTransformer.convertTimeInterval(node.get("updated").asLong());
        profile.protocol = node.get("protocol").asText();
        profile.provider = node.get("provider").asText();
        profile.displayName = node.get("disp_name").asText();
        profile.address = node.get("email_address").asText();

        // Set outgoing and incoming server addresses.
        HostAuth sendAuth = new HostAuth();
        JsonNode sendServerNode = node.get("properties").get("send_server");
        sendAuth.setAddress(sendServerNode.get("host").asText());
        sendAuth.setPort(sendServerNode.get("port").asInt());

        // A JSON null here gives the text "null", which matches no case and so sets FLAG_NONE.
        String securityType = sendServerNode.get("ssl").asText();
        resolveSSLFlag(sendAuth, securityType);
        profile.setSendAuth(sendAuth);

        HostAuth recvAuth = new HostAuth();
        JsonNode recvServerNode = node.get("properties").get("recv_server");
        recvAuth.setAddress(recvServerNode.get("host").asText());
        recvAuth.setPort(recvServerNode.get("port").asInt());

        securityType = recvServerNode.get("ssl").asText();
        resolveSSLFlag(recvAuth, securityType);
        profile.setRecvAuth(recvAuth);

        return profile;
    }

    /**
     * Matching ignores case, so SSL, Tls and STARTTLS all match; any other text, including an
     * empty string, sets FLAG_NONE. setFlags is called exactly once for each HostAuth.
     */
    private void resolveSSLFlag(HostAuth hostAuth, String security) {
        if (security.equalsIgnoreCase("ssl")) {
            hostAuth.setFlags(HostAuth.FLAG_SSL);
        } else if (security.equalsIgnoreCase("tls")) {
            hostAuth.setFlags(HostAuth.FLAG_TLS);
        } else if (security.equalsIgnoreCase("starttls")) {
            hostAuth.setFlags(HostAuth.FLAG_STARTTLS);
        } else {
            hostAuth.setFlags(HostAuth.FLAG_NONE);
        }
    }
}

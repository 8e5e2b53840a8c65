/*
 * Maps a presence JSON object to a UserPresence carrying the user_id and an online or offline
 * status.
 */
package com.valnonix.slim.common.helpers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.common.models.OnlineStatus;
import com.valnonix.slim.common.models.im.UserPresence;

import java.io.IOException;

/**
 * This is the helper to deserialize json string to {@link com.valnonix.slim.common.models.im.UserPresence}.
 *
 */
public class PresenceDeserializer extends JsonDeserializer<UserPresence> {

    @Override
    public UserPresence deserialize(JsonParser parser, DeserializationContext context)
            throws IOException {
        JsonNode node = parser.getCodec().readTree(parser);

        UserPresence userPresence = new UserPresence();
        userPresence.id = node.get("user_id").asLong();
        // asBoolean returns true only for values that convert to true, so "presence": 1 counts as
        // online while 0 or "no" count as offline; a missing key throws because get returns null.
        userPresence.status = node.get("presence").asBoolean() ?
                OnlineStatus.Online : OnlineStatus.Offline;

        return userPresence;
    }
}

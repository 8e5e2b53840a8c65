/*
 * Reads a pinned-item JSON object into a PinableItem built from its target id and target_type. It
 * then attaches the embedded message, which the same mapper converts with whatever deserializer is
 * registered for Message.
 */
package com.valnonix.slim.common.helpers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.PinableItem;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.message.Message;

import java.io.IOException;

/**
 * This is the helper to deserialize the json object node to pinning item interface.
 *
 */
public class PinableDeserializer extends JsonDeserializer<Pinable> {

    @Override
    public Pinable deserialize(JsonParser parser, DeserializationContext context)
            throws IOException {
        PinableItem pinable;
        ObjectMapper mapper = (ObjectMapper) parser.getCodec();
        JsonNode node = mapper.readTree(parser);

        // asLong(0) gives 0 for a target that can't be converted, but a missing target key still
        // throws because get returns null.
        long target = node.get("target").asLong(0);
        PinableTargetType type = PinableTargetType.fromString(node.get("target_type").asText());
        pinable = new PinableItem(target, type);

        // A missing message key gives a null Message here, which is passed on to setMessage as is.
        Message message = mapper.convertValue(node.get("message"), Message.class);
        pinable.setMessage(message);

        return pinable;
    }
}

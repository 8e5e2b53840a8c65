/*
 * Turns a message JSON object into the concrete Message subclass that Messages.create picks from
 * msg_type, filling common fields first and then type-specific ones. Comment messages deserialize
 * their parent_msg through the mapper, which routes back into this deserializer when it is
 * registered for Message. File messages accept content as a nested object or as a JSON string that
 * is parsed again.
 */
package com.valnonix.slim.common.helpers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.valnonix.slim.common.models.message.CommentMessage;
import com.valnonix.slim.common.models.message.FileMessage;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.common.models.message.Messages;
import com.valnonix.slim.common.models.message.TextMessage;

import java.io.IOException;
import java.util.List;

/**
 * This is the helper to deserialize json string to instances of {@link com.valnonix.slim.common
 * .models.message.Message}. These models include messages like file message, text message and so on.
 *
 */
public class MessageDeserializer extends JsonDeserializer<Message> {

    @Override
    public Message deserialize(JsonParser parser, DeserializationContext context)
            throws IOException {
        // The codec is cast to ObjectMapper so its type factory, convertValue and readTree are
        // available; a codec of another type throws ClassCastException.
        ObjectMapper mapper = (ObjectMapper) parser.getCodec();
        JsonNode node = parser.getCodec().readTree(parser);

        // Required fields are read with no presence check, so a missing msg_type, msg_id, status,
        // target, target_type, created or sender ends in a NullPointerException.
        Message message = Messages.create(node.get("msg_type").asText());
        message.id = node.get("msg_id").asLong();
        message.status = node.get("status").asText();
        message.target = node.get("target").asLong();
        message.targetType = node.get("target_type").asText();
        message.createdTime = ApiTransformer.convertTimeInterval(node.get("created").asLong());
        message.type = node.get("msg_type").asText();
        message.sender = node.get("sender").asLong();
        // Every deserialized message starts with SendStatus.Normal, whatever its server status
        // says.
        message.sendStatus = Message.SendStatus.Normal;

        // Optional flags are set only when present and non-null; otherwise the fields keep the
        // values the Message constructor left.
        if (node.hasNonNull("starred")) {
            message.isStarred = node.get("starred").asBoolean();
        }

        if (node.hasNonNull("hilighted")) {
            message.isHighlight = node.get("hilighted").asBoolean();
        }

        if (node.hasNonNull("client_msg_id")) {
            // asInt(0) yields 0 when client_msg_id can't be converted to an int, such as a
            // non-numeric string.
            message.clientId = node.get("client_msg_id").asInt(0);
        }

        if (node.hasNonNull("sub_groups")) {
            JsonNode subGroupNodes = node.get("sub_groups");
            TypeFactory typeFactory = mapper.getTypeFactory();
            // Builds an explicit List<Long> type so convertValue turns an array such as [3, 7]
            // into Long values rather than Integer ones.
            CollectionType type = typeFactory.constructCollectionType(List.class, Long.class);

            List<Long> subGroups = mapper.convertValue(subGroupNodes, type);
            message.subGroups = subGroups;
        }

        // Deleted messages skip type-specific parsing, so their content fields stay unset.
        if (!message.isDeleted()) {
            if (message instanceof CommentMessage) {
                resolveCommentMessage(message, node, mapper);
            } else if (message instanceof TextMessage) {
                ((TextMessage) message).content = node.get("content").asText();
            } else if (message instanceof FileMessage) {
                resolveFileMessage(message, node, mapper);
            }
        }

        return message;
    }

    private void resolveCommentMessage(Message message, JsonNode node, ObjectMapper mapper) {
        CommentMessage commentMessage = (CommentMessage) message;
        commentMessage.content = node.get("content").asText();
        commentMessage.parentMsgId = node.get("parent_msg_id").asLong();

        // convertValue returns null for a null node, so a missing parent_msg leaves parentMessage
        // null.
        commentMessage.parentMessage = mapper.convertValue(node.get("parent_msg"),
                mapper.getTypeFactory().constructType(Message.class));
    }

    private void resolveFileMessage(Message message, JsonNode node, ObjectMapper mapper) {
        FileMessage fileMessage = (FileMessage) message;

        // Gets whether content is json string or object. And resolve properly.
        JsonNode contentNode = node.get("content");
        // content must be present, because a missing key makes contentNode null and this call
        // throws. A string such as "{\"filename\":\"a.txt\"}" is parsed into an object node.
        if (contentNode.isTextual()) {
            try {
                // If fails to parse then ignore.
                contentNode = mapper.readTree(contentNode.asText());
            } catch (IOException e) {
                contentNode = null;
            }
        }

        if (contentNode != null) {
            if (contentNode.hasNonNull("filename")) {
                // metadata is dereferenced directly, so a FileMessage from Messages.create must
                // already hold a non-null metadata object.
                fileMessage.metadata.fileName = contentNode.get("filename").asText();
            }

            if (contentNode.hasNonNull("filesize")) {
                fileMessage.metadata.fileSize = contentNode.get("filesize").asLong();
            }

            if (contentNode.hasNonNull("filetype")) {
                fileMessage.metadata.mimeType = contentNode.get("filetype").asText();
            }

            if (contentNode.hasNonNull("uuid")) {
                fileMessage.metadata.uuid = contentNode.get("uuid").asText();
            }

            if (contentNode.hasNonNull("has_comment")) {
                // has_comment is stored as a count: asInt(0) gives 1 for true, 0 for false and 0
                // for non-numeric text.
                fileMessage.commentCount = contentNode.get("has_comment").asInt(0);
            }
        }
    }
}

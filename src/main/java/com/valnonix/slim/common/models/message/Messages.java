/*
 * Picks the Message subclass for a type string. File and comment strings get their own classes.
 * Any other value, including "msg_draft", gets a TextMessage.
 */
package com.valnonix.slim.common.models.message;

public final class Messages {
    public static Message create(String messageType) {
        return messageType.equals(MessageType.File.value())
                ? new FileMessage()
                : messageType.equals(MessageType.Comment.value())
                    ? new CommentMessage()
                    : new TextMessage();
    }
}

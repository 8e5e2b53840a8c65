/*
 * Maps each message kind to the "msg_" string stored in Message.type. Messages.create matches on
 * these values; for example, "msg_file" yields a FileMessage.
 */
package com.valnonix.slim.common.models.message;

import com.valnonix.slim.common.models.Valuable;

public enum MessageType implements Valuable {

    Text("msg_text"),
    Draft("msg_draft"),
    Comment("msg_comment"),
    File("msg_file");

    private final String type;

    @Override
    public String value() {
        return type;
    }

    MessageType(String type) {
        this.type = type;
    }
}

/*
 * A text message whose type is set to the draft string at construction.
 */
package com.valnonix.slim.common.models.message;

public class DraftMessage extends TextMessage {

    public DraftMessage() {
        type = MessageType.Draft.value();
    }
}

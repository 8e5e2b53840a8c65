/*
 * Kinds of rows in a conversation list. fromString maps message and notification type strings onto
 * them, collapsing all five listed group notifications into Event.
 */
package com.valnonix.slim.im.models;

import com.valnonix.slim.common.models.im.NotificationType;
import com.valnonix.slim.common.models.message.MessageType;
import com.google.common.base.Enums;
import com.google.common.collect.ImmutableMap;

public enum ConversationMessageType {
    Text,
    Draft,
    File,
    TimeLine,
    Event,
    NewMessageHint,
    Introduction,
    CommentHeader,
    Comment;

    private static final ImmutableMap<String, ConversationMessageType> enumMap;

    static {
        // Keys are wire type values. The five group notification types all map to Event, so their
        // distinctions are lost here.
        enumMap = ImmutableMap.<String, ConversationMessageType>builder()
                .put(MessageType.Text.value(), Text)
                .put(MessageType.File.value(), File)
                .put(MessageType.Draft.value(), Draft)
                .put(MessageType.Comment.value(), Comment)
                .put(NotificationType.GroupCreated.value(), Event)
                .put(NotificationType.GroupJoined.value(), Event)
                .put(NotificationType.GroupLeft.value(), Event)
                .put(NotificationType.InviteJoin.value(), Event)
                .put(NotificationType.GroupProfileUpdated.value(), Event)
                .build();
    }

    public static ConversationMessageType fromString(String value) {
        // value must be non-null. The map lookup uses the untrimmed value, while the enum-name
        // fallback uses the trimmed one, and anything unknown becomes Text. Example:
        // "NewMessageHint", set by ConversationMessages via name(), reaches the fallback unless a
        // map key equals it.
        String pattern = value.trim();
        if (enumMap.containsKey(value))
            return enumMap.get(value);
        else
            return Enums.getIfPresent(ConversationMessageType.class, pattern).or(Text);
    }
}

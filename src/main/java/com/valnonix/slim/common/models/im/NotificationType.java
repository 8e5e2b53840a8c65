/*
 * Maps each event kind to the op_type string carried in Event.type, which value() returns.
 * TeamEvent.create matches Event.type against these strings with equals to decide what happened,
 * so an incoming op_type must match one exactly, case included.
 */
package com.valnonix.slim.common.models.im;

import com.valnonix.slim.common.models.Valuable;

/**
 * The type of {@link Event}
 */
public enum NotificationType implements Valuable {
    GroupLeft("evt_leave_group"),
    GroupJoined("evt_join_group"),
    InviteJoin("evt_invite_join"),
    GroupCreated("evt_group_created"),
    GroupProfileUpdated("evt_update_group_profile"),

    ConversationActive("evt_conversation_active"),
    ConversationStar("star_conversation"),
    ConversationUnStar("unstar_conversation"),

    MessageArrive("evt_create_msg"),
    MessageRead("evt_read_msg"),

    MessageStar("evt_star_msg"),
    MessageUnstar("evt_unstar_msg"),
    MessageHighlight("evt_highlight_msg"),
    MessageUnhighlight("evt_unhighlight_msg"),
    MessageUpdate("evt_update_msg"),
    MessageDelete("evt_delete_msg");

    private final String type;

    @Override
    public String value() {
        return this.type;
    }

    private NotificationType(String type) {
        this.type = type;
    }
}

/*
 * Represents a mention of every member of a group, named "All" and keyed by the group id, and
 * serializes it as <@group|id|all>.
 */
package com.valnonix.slim.widgets.edit.entity;

import com.valnonix.slim.common.models.im.GroupProfile;

public class MentionAllItem extends UserMentionItem {

    public MentionAllItem(GroupProfile group) {
        super(CommandType.UsersMention, "All", group.id);
    }

    @Override
    public String getFormat() {
        return String.format("<%sgroup|%d|all>", commandType.command(), id);
    }
}

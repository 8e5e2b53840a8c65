/*
 * Wraps a group profile as a group-mention command item and serializes it as markup such as
 * <#group|42|dev>, taking the prefix from GroupMention.
 */
package com.valnonix.slim.widgets.edit.entity;

import com.valnonix.slim.common.models.im.GroupProfile;

public class GroupMentionItem extends CommandItem {
    protected GroupProfile profile;

    public GroupMentionItem(GroupProfile group) {
        super(CommandType.GroupMention, group.name, group.id);
        this.profile = group;
    }

    public GroupProfile getProfile() {
        return profile;
    }

    @Override
    public String getFormat() {
        return String.format("<%sgroup|%d|%s>", commandType.command(), id, name);
    }
}

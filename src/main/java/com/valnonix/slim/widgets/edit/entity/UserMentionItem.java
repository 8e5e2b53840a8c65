/*
 * Wraps a user profile as a user-mention command item and serializes it as <@user|id|name>. The
 * protected constructor lets subclasses pick another kind and leaves the profile null.
 */
package com.valnonix.slim.widgets.edit.entity;

import com.valnonix.slim.common.models.im.UserProfile;

public class UserMentionItem extends CommandItem {
    private UserProfile profile;

    public UserMentionItem(UserProfile user) {
        super(CommandType.UserMention, user.name, user.id);
        this.profile = user;
    }

    protected UserMentionItem(CommandType commandType, String name, long id) {
        super(commandType, name, id);
    }

    public UserProfile getProfile() {
        return profile;
    }

    @Override
    public String getFormat() {
        return String.format("<%suser|%d|%s>", commandType.command(), id, name);
    }
}

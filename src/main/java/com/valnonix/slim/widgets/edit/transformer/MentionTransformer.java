/*
 * Turns matched mention markup into a MentionContext holding the kind, id, display text and a
 * cached profile from the team session. setTeamSession must run before call, and the matcher must
 * come from the mention pattern, whose groups give the kind, id and fallback name.
 */
package com.valnonix.slim.widgets.edit.transformer;

import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.widgets.edit.entity.CommandType;
import com.valnonix.slim.widgets.renderers.MentionContext;

import java.util.regex.Matcher;

public class MentionTransformer implements Transformer<MentionContext> {
    private TeamSession teamSession;

    public void setTeamSession(TeamSession teamSession) {
        this.teamSession = teamSession;
    }

    /**
     * Expects a matcher for the mention pattern: group 1 is the type, group 2 the id, group 3 the fallback name.
     */
    @Override
    public MentionContext call(String matchedText, Matcher matcher) {
        CommandType commandType = CommandType.Unknown;
        String replacement = "";

        ConversationProfile profile = null;
        String type = matcher.group(1);
        // Group 2 holds only digits, but a value beyond the long range makes parseLong throw
        // NumberFormatException.
        long id = Long.parseLong(matcher.group(2));
        // Any other kind keeps Unknown with an empty replacement and a null profile.
        switch (type) {
            case "@user":
                commandType = CommandType.UserMention;
                UserProfile user = teamSession.getCachedUserById(id);
                profile = user;
                // Falls back to the name stored in the markup when the user is not cached, so
                // <@user|7|Ann> shows @Ann.
                replacement = '@' +(user == null ? matcher.group(3) : user.name);
                break;
            case "@group":
                commandType = CommandType.UsersMention;
                profile = teamSession.getCachedGroupById(id);
                // Always shows @All, whatever the group's name.
                replacement = "@All";
                break;
            case "#group":
                commandType = CommandType.GroupMention;
                GroupProfile group = teamSession.getCachedGroupById(id);
                profile = group;
                // With the mention pattern the group count is three, so an uncached group shows
                // the name from its markup.
                if (group == null && matcher.groupCount() >= 3) {
                    replacement = '#' + matcher.group(3);
                } else if (group != null) {
                    replacement = '#' + group.name;
                }
                break;
        }
        return new MentionContext(commandType, id, replacement, profile);
    }
}

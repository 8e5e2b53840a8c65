/*
 * Builds ConversationMessage rows. fromMessage resolves the sender and any sub groups through
 * blocking TeamSession calls. The other factories make placeholder rows for a new-message hint, a
 * day timeline, an introduction and a comment header. Placeholders use anonymous Message
 * subclasses with fixed content, special ids and enum-name type strings, which
 * ConversationMessageType.fromString maps back to the right type.
 */
package com.valnonix.slim.im.models;

import com.valnonix.slim.common.models.UnreadStatus;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.utils.ViewUtils;

/**
 * A helper class for transforming Message to ConversationMessage
 */
public class ConversationMessages {
    /**
     * A shared empty Text row with no message. Its mutable flags are shared by every place that
     * uses it.
     */
    public static final ConversationMessage EMPTY_MESSAGE = new ConversationMessage();

    public static ConversationMessage fromMessage(final TeamSession teamSession, final Message message) {
        UserProfile senderProfile = null;
        // A null sender id skips the lookup; the row then has no sender and its nickname is "".
        if (message.sender != null) {
            senderProfile = teamSession.getUserByIdBlocking(message.sender);
        }

        ConversationMessage chatMessage;
        if (senderProfile != null) {
            chatMessage = new ConversationMessage(senderProfile, message);
            // Sent-by-me is set only when the looked-up profile's id equals the current user's id;
            // the row stays false otherwise.
            if (senderProfile.getTargetId() == teamSession.getCurrentUser().id) {
                chatMessage.setIsSentByMe(true);
            }
        } else {
            chatMessage = new ConversationMessage(message);
        }

        // A null or empty sub-group list skips the blocking group lookup.
        if (message.subGroups != null && message.subGroups.size() > 0) {
            chatMessage.addSubGroups(teamSession.getGroupsBlocking(message.subGroups));
        }
        return chatMessage;
    }


    public static ConversationMessage generateMessageHint(UnreadStatus unreadStatus) {
        Message message = new Message() {
            @Override
            public String content() {
                return "I am a message hint.";
            }
        };
        message.type = ConversationMessageType.NewMessageHint.name();
        message.sender = 0L;
        message.createdTime = System.currentTimeMillis();
        // The id carries the unread position, so compareTo places the hint by that position among
        // real message ids.
        message.id = unreadStatus.position;
        return new ConversationMessage(message);
    }

    public static ConversationMessage tryAddTimeLine(ConversationMessage previousMsg,
                                                     ConversationMessage newerMsg, boolean previous) {
        // Example: a previous message at 23:50 on day 1 and a newer one at 00:10 on day 2 are on
        // different days; with previous false, the timeline takes the newer message's time.
        boolean sameDay = ViewUtils.isSameDay(previousMsg.createdTime, newerMsg.createdTime);
        if (!sameDay) {
            return previous ? generateTimeLine(previousMsg) : generateTimeLine(newerMsg);
        }
        // Returns null when both are on the same day; generateTimeLine also returns null when the
        // chosen row is empty.
        return null;
    }

    public static ConversationMessage generateIntroduction(final ConversationProfile profile,
                                                           ConversationMessage createEvent) {
        Message message = new Message() {
            @Override
            public String content() {
                // Only group-like targets have a description; for any other type the content is
                // null.
                String description = null;
                switch (profile.getTargetType()) {
                    case Premier:
                    case Channel:
                    case Group:
                        // The cast relies on the profile being a GroupProfile whenever its type is
                        // Premier, Channel or Group.
                        description = ((GroupProfile) profile).description;
                        break;
                }
                return description;
            }
        };
        message.type = ConversationMessageType.Introduction.name();
        // Without a create event, createdTime keeps the new Message's default; if that is null,
        // ConversationMessage turns it into NO_ID.
        if (createEvent != null) {
            message.createdTime = createEvent.createdTime;
        }
        message.targetType = profile.getTargetType().value();
        message.target = profile.id;
        message.id = ConversationMessage.SPECIAL_INTRODUCTION_MSG_ID;
        // The introduction takes its sender from the create event, or has none.
        return new ConversationMessage(createEvent == null ? null : createEvent.sender, message);
    }

    public static ConversationMessage generateTimeLine(ConversationMessage message) {
        // Empty rows produce no timeline.
        if (message.isEmpty())
            return null;

        Message newer = new Message() {
            @Override
            public String content() {
                return "I am a timeline.";
            }
        };
        newer.type = ConversationMessageType.TimeLine.name();
        newer.sender = 0L;
        newer.id = ConversationMessage.SPECIAL_TIMELINE_MSG_ID;
        // Copies the source message's raw createdTime, which may be null and then becomes NO_ID.
        newer.createdTime = message.message.createdTime;
        return new ConversationMessage(newer);
    }

    public static ConversationMessage generateCommentHeader(ConversationMessage comment) {
        // Reuses the comment's sender and message under the CommentHeader type, so the header is
        // neither valid nor copyable.
        return new ConversationMessage(comment.sender, comment.message,
                ConversationMessageType.CommentHeader);
    }
}

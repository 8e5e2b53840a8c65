/*
 * Turns an instant-message ConversationMessage into a NotificationEntry holding a ticker, a title,
 * content text and an Intent that opens the conversation. Group messages are labelled with the
 * group name, which is fetched with a blocking call on the TeamSession. Direct messages are
 * labelled with the sender's nickname. The body of a non-file message is passed through
 * SlimTextRenderer with the Mention filter and a MentionTransformer bound to the same session.
 * File messages use their own format strings and skip that mention rendering. The Context is held
 * weakly: once it is gone, each text helper that needs it returns an empty string, while the title
 * and the Intent are still built.
 */
package com.valnonix.slim.notification;

import android.content.Context;
import android.content.Intent;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessageType;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.views.recyclerview.conversation.MessageViewHolders;
import com.valnonix.slim.widgets.SlimTextRenderer;
import com.valnonix.slim.widgets.edit.entity.PatternType;
import com.valnonix.slim.widgets.edit.transformer.MentionTransformer;

import java.lang.ref.WeakReference;

public class IMMessageTransformer implements NotificationTransformer {

    /**
     * One mention transformer is reused for every message this instance transforms, in both the
     * ticker and the content text.
     */
    private final MentionTransformer mentionTransformer = new MentionTransformer();
    /**
     * Held weakly, so each helper reads it again on every call and falls back to an empty string
     * when it has been collected.
     */
    private final WeakReference<Context> contextWrapper;
    private final TeamSession teamSession;

    public IMMessageTransformer(Context context, TeamSession session) {
        contextWrapper = new WeakReference<Context>(context);
        this.teamSession = session;
        // The mention transformer gets the same session that the group-name lookups use.
        mentionTransformer.setTeamSession(session);
    }

    @Override
    public NotificationEntry transform(ConversationMessage message) {
        // The ticker and the content each format the message body separately, so
        // formatMessageContent runs at least twice per message.
        NotificationEntry entry = new NotificationEntry();
        entry.ticker = formatTicker(message);
        entry.title = formatContentTitle(message);
        entry.content = formatContentText(message);
        entry.pendingIntent = createPendingIntentForMessage(message);
        return entry;
    }

    /**
     * Despite its name, this returns a plain Intent, which NotificationController later wraps in a
     * PendingIntent. A group message maps to (message.target, Channel); a direct message maps to
     * (sender.id, User). For example, a group message with target 42 yields an intent for channel
     * 42.
     */
    private Intent createPendingIntentForMessage(ConversationMessage msg) {
        PinableTargetType conversationType = PinableTargetType.User;
        if (msg.message.isFromGroup()) {
            conversationType = PinableTargetType.Channel;
        }

        long conversationId = 0;
        switch (conversationType) {
            case Channel:
                conversationId = msg.message.target;
                break;

            case User:
                conversationId = msg.sender.id;
                break;
        }

        return AccountUtils.createConversationPendingIntent(conversationId, conversationType);
    }

    private String formatTicker(ConversationMessage msg) {
        Context context = contextWrapper.get();
        if (context == null) {
            return "";
        }

        // File messages take a separate path whose body is not run through the mention renderer.
        if (msg.type == ConversationMessageType.File) {
            return formatTickerFileMessage(msg);
        } else {
            if (msg.isFromGroup()) {
                // getGroupByIdBlocking blocks the calling thread; when called through
                // NotificationController, that thread is the main thread.
                return context.getResources().getString(R.string.notification_group_message_ticker_fmt,
                        msg.nickname(),
                        teamSession.getGroupByIdBlocking(msg.message.target).name,
                        SlimTextRenderer.transform(getFormattedContent(msg),
                                PatternType.Mention.getFilter(),
                                mentionTransformer));
            } else {
                return context.getResources().getString(R.string.notification_direct_message_ticker_fmt,
                        msg.nickname(),
                        SlimTextRenderer.transform(getFormattedContent(msg),
                                PatternType.Mention.getFilter(),
                                mentionTransformer));
            }
        }
    }

    /**
     * Needs no Context, so the title is set even when the weak reference has been cleared.
     */
    private String formatContentTitle(ConversationMessage msg) {
        if (msg.isFromGroup()) {
            return teamSession.getGroupByIdBlocking(msg.message.target).name;
        } else {
            return msg.nickname();
        }
    }

    private CharSequence getFormattedContent(ConversationMessage msg) {
        Context context = contextWrapper.get();
        if (context == null) {
            return "";
        }

        // The body is formatted by the same helper the conversation view holders use, with the
        // still-live Context.
        return MessageViewHolders.formatMessageContent(context, msg);
    }

    private String formatTickerFileMessage(ConversationMessage msg) {
        Context context = contextWrapper.get();
        if (context == null) {
            return "";
        }

        if (msg.isFromGroup()) {
            return context.getResources().getString(R.string.notification_group_message_ticker_file_fmt,
                    msg.nickname(),
                    teamSession.getGroupByIdBlocking(msg.message.target).name,
                    getFormattedContent(msg));
        } else {
            return context.getResources().getString(R.string.notification_direct_message_ticker_file_fmt,
                    msg.nickname(),
                    getFormattedContent(msg));
        }
    }

    /**
     * For a group file message the sender's nickname goes into the content, because the title
     * already shows the group name; for a direct message the title is the nickname, so only the
     * formatted content is used.
     */
    private String formatFileMessage(ConversationMessage msg) {
        Context context = contextWrapper.get();
        if (context == null) {
            return "";
        }

        if (msg.isFromGroup()) {
            return context.getResources().getString(R.string.notification_group_message_content_file_fmt,
                    msg.nickname(), getFormattedContent(msg));
        } else {
            return context.getResources().getString(R.string.notification_direct_message_content_file_fmt,
                    getFormattedContent(msg));
        }
    }

    /**
     * Selects between file and text formats, mirroring formatTicker but using the content format
     * strings.
     */
    private String formatContentText(ConversationMessage msg) {
        Context context = contextWrapper.get();
        if (context == null) {
            return "";
        }

        if (msg.type == ConversationMessageType.File) {
            return formatFileMessage(msg);
        } else {
            if (msg.isFromGroup()) {
                return context.getResources().getString(R.string.notification_group_message_content_fmt,
                        msg.nickname(),
                        SlimTextRenderer.transform(getFormattedContent(msg), PatternType.Mention.getFilter(), mentionTransformer));
            } else {
                return context.getResources().getString(R.string.notification_direct_message_content_fmt,
                        SlimTextRenderer.transform(getFormattedContent(msg), PatternType.Mention.getFilter(), mentionTransformer));
            }
        }
    }
}

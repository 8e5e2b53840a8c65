/*
 * Static helpers for conversation rows. formatMessageContent builds the display text for a
 * message, and generateFlagForMessage adds a sub-group icon in front of text. create maps a view
 * type to a layout, inflates it, and wraps it in the matching MessageViewHolder subclass. The view
 * type must be the ordinal of a ConversationMessageType, because each branch compares against
 * those ordinals.
 */
package com.valnonix.slim.im.views.recyclerview.conversation;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.NotificationType;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessageType;
import com.valnonix.slim.im.ui.FormattedDateBuilder;

public class MessageViewHolders {

    /**
     * Starts from the raw content and replaces it by case. A deleted message wins over any type;
     * event, file and draft messages get resource-based text; every other type returns
     * model.content unchanged.
     */
    public static CharSequence formatMessageContent(Context context, ConversationMessage model) {
        CharSequence content = model.content;
        Resources res = context.getResources();
        if (model.isDeleted()) {
            content = res.getString(R.string.message_has_been_deleted);
        } else if (model.type == ConversationMessageType.Event) {
            // Event kinds are found by comparing message.type with each NotificationType value; an
            // event type that matches none keeps its raw content.
            if (model.message.type.equals(NotificationType.GroupCreated.value())) {
                String action = res.getString(R.string.message_event_action_create);
                content = res.getString(R.string.message_event_group_create, model.sender.id, "yummy", action);
            } else if (model.message.type.equals(NotificationType.GroupJoined.value())) {
                String action = res.getString(R.string.message_event_action_join);
                content = res.getString(R.string.message_event_group, model.sender.id, "yummy", action);
            } else if (model.message.type.equals(NotificationType.GroupLeft.value())) {
                String action = res.getString(R.string.message_event_action_left);
                content = res.getString(R.string.message_event_group, model.sender.id, "yummy", action);
            } else if (model.message.type.equals(NotificationType.InviteJoin.value())) {
                String action = res.getString(R.string.message_event_action_invite);
                content = res.getString(R.string.message_event_group_invite, model.sender.id, "yummy", action, model.content, "yummy");
            } else if (model.message.type.equals(NotificationType.MessageUpdate.value())) {
                content = res.getString(R.string.message_event_update, model.nickname());
            } else if (model.message.type.equals(NotificationType.MessageDelete.value())) {
                content = res.getString(R.string.message_event_delete, model.content);
            } else if (model.message.type.equals(NotificationType.GroupProfileUpdated.value())) {
                content = res.getString(R.string.message_event_group_profile_update, model.sender.id, "yummy", "");
            }
        } else if (model.type == ConversationMessageType.File) {
            content = res.getString(R.string.message_file_simple_content);
        } else if (model.type == ConversationMessageType.Draft) {
            final SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(res.getString(R.string.message_draft_prefix_text));
            int color = res.getColor(R.color.badge);
            // The span is set before the content is appended, so it covers only the prefix. For
            // example, a 5-character prefix is coloured over 0..5, and the exclusive flags keep
            // the appended " text" uncoloured.
            ssb.setSpan(new ForegroundColorSpan(color), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(' ').append(model.content);
            content = ssb;
        }
        return content;
    }

    /**
     * Returns null when the message has no sub-groups, so callers must check for null and keep
     * their own text in that case.
     */
    public static SpannableStringBuilder generateFlagForMessage(Context context, CharSequence s, ConversationMessage model) {
        SpannableStringBuilder builder = null;

        if (model.hasSubGroups()) {
            builder = new SpannableStringBuilder(s);
            // Two spaces are inserted, the icon replaces index 0 and index 1 stays as a gap: "hi"
            // becomes "  hi" with the icon drawn over the first space.
            builder.insert(0, "  ");
            ImageSpan icon = new ImageSpan(context, R.drawable.ic_flag_sub_group);
            builder.setSpan(icon, 0, 1, 0);
        }

        return builder;
    }

    public static MessageViewHolder create(ViewGroup parent, int viewType, FormattedDateBuilder dateBuilder) {
        int res;
        // First step picks the layout. File, Text, Comment and any unlisted type fall through to
        // the generic item layout, whose content stub the holder fills.
        if (viewType == ConversationMessageType.TimeLine.ordinal()) {
            res = R.layout.conversation_message_item_time_splitter;
        } else if (viewType == ConversationMessageType.NewMessageHint.ordinal()) {
            res = R.layout.conversation_message_item_new_message_hint;
        } else if (viewType == ConversationMessageType.Introduction.ordinal()) {
            res = R.layout.conversation_message_item_introduction;
        } else if (viewType == ConversationMessageType.CommentHeader.ordinal()) {
            res = R.layout.conversation_message_item_comment_header;
        } else if (viewType == ConversationMessageType.Event.ordinal()) {
            res = R.layout.conversation_message_item_event;
        } else {
            res = R.layout.conversation_message_item;
        }

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(res, parent, false);

        MessageViewHolder holder;
        // Second step picks the holder class for the already inflated view; the introduction
        // holder also receives the parent.
        if (viewType == ConversationMessageType.File.ordinal()) {
            holder = new FileMessageViewHolder(view, dateBuilder);
        } else if (viewType == ConversationMessageType.Text.ordinal()) {
            holder = new TextMessageViewHolder(view, dateBuilder);
        } else if (viewType == ConversationMessageType.TimeLine.ordinal()) {
            holder = new DateSplitterViewHolder(view, dateBuilder);
        } else if (viewType == ConversationMessageType.NewMessageHint.ordinal()) {
            holder = new NewMessageHintViewHolder(view);
        } else if (viewType == ConversationMessageType.Introduction.ordinal()) {
            holder = new IntroductionViewHolder(parent, view, dateBuilder);
        } else if (viewType == ConversationMessageType.CommentHeader.ordinal()) {
            holder = new CommentHeaderViewHolder(view, dateBuilder);
        } else if (viewType == ConversationMessageType.Comment.ordinal()) {
            holder = new CommentViewHolder(view, dateBuilder);
        } else if (viewType == ConversationMessageType.Event.ordinal()) {
            holder = new EventMessageViewHolder(view);
        } else {
            // Reached after inflation for types with no holder class, such as draft.
            throw new IllegalStateException("unsupported viewType: " + viewType);
        }

        return holder;
    }


}

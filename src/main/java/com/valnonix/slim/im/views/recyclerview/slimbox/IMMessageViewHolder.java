/*
 * Binds a conversation message to a list row with a snippet line and a sender line. The
 * constructor looks up both text views and prepares one mention renderer that is reused on every
 * bind. bindMessage first sets the formatted snippet text. It then styles mentions for Text, Event
 * and Comment messages. Finally it decides whether the sender line is shown.
 */
package com.valnonix.slim.im.views.recyclerview.slimbox;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessageType;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.im.views.recyclerview.conversation.MessageViewHolders;
import com.valnonix.slim.widgets.SlimTextRenderer;
import com.valnonix.slim.widgets.edit.entity.PatternType;
import com.valnonix.slim.widgets.renderers.MentionSpanRenderer;
import com.valnonix.slim.widgets.renderers.Renderers;

class IMMessageViewHolder extends MessageBaseViewHolder {
    final TextView snippetView;
    final TextView senderView;

    final MentionSpanRenderer mentionRender;

    public IMMessageViewHolder(
            Context context,
            View itemView,
            FormattedDateBuilder dateBuilder) {
        super(context, itemView, dateBuilder);

        snippetView = UiUtilities.getView(itemView, R.id.message_snippet_tv);
        senderView = UiUtilities.getView(itemView, R.id.message_subject_tv);

        // setup mention span render

        mentionRender = new MentionSpanRenderer();
        // Mention spans take the content text color, so they do not stand out from the rest of the
        // snippet.
        mentionRender.setTextColorRes(R.color.slim_box_content_text_color);
    }

    @Override
    void bindMessage(ConversationMessage message) {
        // A null message leaves both views holding whatever the recycled row last showed.
        if (message != null) {

            snippetView.setText(MessageViewHolders.formatMessageContent(context, message));

            if (message.type == ConversationMessageType.Text
                    || message.type == ConversationMessageType.Event
                    || message.type == ConversationMessageType.Comment) {
                SlimTextRenderer.applyRenderers(
                        snippetView,
                        PatternType.Mention.getFilter(),
                        mentionRender,
                        Renderers.MENTION_TRANSFORMER);
                // Resets the movement method after the renderers run, so the snippet does not
                // handle clicks or scrolling through one.
                snippetView.setMovementMethod(null);
            }

            // The sender line is hidden for events, drafts and any message not from a group. For
            // example, a Text message from a group shows the sender, while the same message from
            // one user does not.
            if (message.type == ConversationMessageType.Event
                    || message.type == ConversationMessageType.Draft
                    || !message.isFromGroup()) {
                senderView.setVisibility(View.GONE);
            } else {
                senderView.setVisibility(View.VISIBLE);
                senderView.setText(formatMessageSender(message));
            }
        }
    }

    /**
     * Uses the "me" string when the current user sent the message, otherwise the sender's name,
     * and inserts it into the nickname format string.
     */
    private String formatMessageSender(ConversationMessage message) {
        String senderName = context.getString(R.string.message_nickname_me);
        if (!message.isSentByMe()) {
            senderName = message.sender.name;
        }
        return context.getString(R.string.message_nickname_fmt, senderName);
    }
}

/*
 * Binds one mail-thread row: subject, a snippet with an optional attachment icon, an avatar, and a
 * badge with the thread's total count. The four row views are looked up once in the constructor.
 * bindModel runs the base binding and then sets the badge. bindMessage casts the wrapped message
 * to MailMessage and fills the subject, snippet and avatar in that order.
 */
package com.valnonix.slim.im.views.recyclerview.slimbox;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.mail.RecipientEntity;
import com.valnonix.slim.common.models.message.MailMessage;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.SlimBoxItem;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.widgets.BadgeView;

class ThreadMessageViewHolder extends MessageBaseViewHolder {
    final TextView subjectView;
    final TextView snippetView;
    final TextView senderView;
    final BadgeView totalCountView;

    public ThreadMessageViewHolder(Context context, View itemView, FormattedDateBuilder dateBuilder) {
        super(context, itemView, dateBuilder);

        subjectView = UiUtilities.getView(itemView, R.id.message_subject_tv);
        snippetView = UiUtilities.getView(itemView, R.id.message_snippet_tv);
        senderView = UiUtilities.getView(itemView, R.id.message_from_tv);
        totalCountView = UiUtilities.getView(itemView, R.id.conversation_total_count_tv);
    }

    @Override
    public void bindModel(SlimBoxItem slimBoxItem) {
        super.bindModel(slimBoxItem);
        // The badge is set after the base binding, from totalCount in the item's unread status.
        totalCountView.setCount(slimBoxItem.getUnreadStatus().totalCount);
    }

    @Override
    void bindMessage(ConversationMessage conversationMessage) {
        // This assumes the wrapped message is a MailMessage; any other type throws
        // ClassCastException here.
        final MailMessage message = (MailMessage) conversationMessage.message;
        buildSubjectWithFlags(message);
        buildSnippetWithFlags(message);
        loadSenderImage(message);
    }

    private void buildSubjectWithFlags(MailMessage message) {
        String formattedSubject = null;
        // TextUtils.isEmpty is true for both null and "", so either one falls back to the
        // empty-subject resource string.
        if (TextUtils.isEmpty(message.subject)) {
            formattedSubject = context.getString(R.string.subject_empty_subject);
        } else {
            formattedSubject = message.subject;
        }

        subjectView.setText(formattedSubject);
    }

    private void buildSnippetWithFlags(MailMessage message) {
        String formattedSnippet = null;
        if (TextUtils.isEmpty(message.snippet)) {
            formattedSnippet = context.getString(R.string.subject_empty_snippet);
        } else {
            formattedSnippet = message.snippet;
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder();

        if (message.hasAttachment) {
            ImageSpan pinFlag = new ImageSpan(context, R.drawable.ic_flag_attachment, ImageSpan.ALIGN_BASELINE);
            // Two spaces go in at index 0 and the image span covers only the first one. The icon
            // replaces that space and the second keeps it apart from the text, so "Hello" renders
            // as icon, space, "Hello".
            ssb.insert(0, "  ").setSpan(pinFlag, 0, 1, 0);
        }

        ssb.append(formattedSnippet);
        if (ssb.length() > 0) {
            snippetView.setText(ssb);
        }
    }

    private void loadSenderImage(MailMessage message) {
        // Only a non-draft with at least one recipient gets a letter tile, built from the first
        // recipient's name and email and framed in a circle. Drafts and messages with no
        // recipients show the draft icon.
        if (!message.isDraft) {
            if (message.getRecipients().size() > 0) {
                RecipientEntity recipient = (RecipientEntity) message.getRecipients().get(0);
                avatarView.setImageBitmap(frameBitmapInCircle(makeLetterTile(recipient.displayName, recipient.email)));
            } else {
                avatarView.setImageResource(R.drawable.ic_draft);
            }
        } else {
            avatarView.setImageResource(R.drawable.ic_draft);
        }
    }
}

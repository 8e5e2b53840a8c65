/*
 * Renders a comment message inside the standard message layout: a line naming the author of the
 * commented file, that file's name, and the comment text. Mentions in the author line and in the
 * content are styled. After that, each decorator from getDecorators() is applied to the content in
 * order. When the parent message is missing or is not a file, fixed placeholder strings replace
 * the author and the file name.
 */
package com.valnonix.slim.im.views.recyclerview.conversation;

import android.view.View;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.message.CommentMessage;
import com.valnonix.slim.common.models.message.FileMessage;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessageType;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.widgets.Decorator;
import com.valnonix.slim.widgets.SlimTextRenderer;
import com.valnonix.slim.widgets.edit.entity.PatternType;
import com.valnonix.slim.widgets.renderers.MentionContext;
import com.valnonix.slim.widgets.renderers.MentionSpanRenderer;
import com.valnonix.slim.widgets.renderers.Renderers;
import com.valnonix.slim.widgets.renderers.ViewSpanRenderer;

public class CommentViewHolder extends MessageViewHolder {

    private static final ViewSpanRenderer<MentionContext> mentionRender = new MentionSpanRenderer();

    private final TextView authorView;
    private final TextView filenameView;
    private final TextView contentView;

    CommentViewHolder(View itemView, FormattedDateBuilder dateBuilder) {
        // Passes the Comment type's ordinal to the superclass, where the other holders here use
        // constructors without a type.
        super(itemView, ConversationMessageType.Comment.ordinal(), dateBuilder);

        authorView = UiUtilities.getView(itemView, R.id.comment_author_tv);
        filenameView = UiUtilities.getView(itemView, R.id.comment_file_name_tv);
        contentView = UiUtilities.getView(itemView, R.id.comment_content_tv);

        // The holder itself is registered as the row's click listener, so MessageViewHolder must
        // implement View.OnClickListener.
        itemView.setOnClickListener(this);
    }

    @Override
    protected int getContentLayoutID() {
        return R.layout.conversation_message_item_comment;
    }

    @Override
    public void bindMessage(ConversationMessage model) {
        CommentMessage comment = (CommentMessage) model.message;

        Message parentMessage = comment.parentMessage;
        // A comment with no parent, or whose parent is not a file, falls through to the
        // placeholders.
        if (parentMessage != null && parentMessage.asFile() != null) {
            // The parent's sender is unboxed with intValue(), so it must be non-null in this
            // branch.
            String briefInfo = context.getResources().getString(R.string.message_comment_author, parentMessage.sender.intValue(), "yummy");
            authorView.setText(briefInfo);
            SlimTextRenderer.applyRenderers(authorView, PatternType.Mention.getFilter(), mentionRender, Renderers.MENTION_TRANSFORMER);

            FileMessage file = parentMessage.asFile();
            filenameView.setText(file.metadata.fileName);
        } else {
            authorView.setText(R.string.message_comment_no_author);
            filenameView.setText(R.string.message_comment_no_file_name);
        }
        contentView.setText(model.content);
        // Mentions are styled first, then each decorator runs over the text the previous pass left
        // behind.
        SlimTextRenderer.applyRenderers(contentView, PatternType.Mention.getFilter(), mentionRender, Renderers.MENTION_TRANSFORMER);
        for (Decorator decorator : getDecorators()) {
            SlimTextRenderer.applyRenderers(contentView, decorator.pattern, decorator.viewSpanRenderer, decorator.transformer);
        }
    }
}

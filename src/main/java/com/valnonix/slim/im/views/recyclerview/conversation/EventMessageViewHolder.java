/*
 * Shows an event message as one line of text built by MessageViewHolders.formatMessageContent,
 * with mentions styled. The holder overrides bindModel directly and leaves bindMessage empty. Each
 * bind turns off click and long-click on the row.
 */
package com.valnonix.slim.im.views.recyclerview.conversation;

import android.view.View;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.widgets.SlimTextRenderer;
import com.valnonix.slim.widgets.edit.entity.PatternType;
import com.valnonix.slim.widgets.renderers.MentionContext;
import com.valnonix.slim.widgets.renderers.MentionSpanRenderer;
import com.valnonix.slim.widgets.renderers.Renderers;
import com.valnonix.slim.widgets.renderers.ViewSpanRenderer;

public class EventMessageViewHolder extends MessageViewHolder {

    private final TextView contentView;

    /**
     * Unlike the comment holders, each instance creates its own renderer.
     */
    private final ViewSpanRenderer<MentionContext> mentionRender = new MentionSpanRenderer();

    EventMessageViewHolder(View itemView) {
        super(itemView);
        this.contentView = UiUtilities.getView(itemView, R.id.message_event_content_tv);
    }

    @Override
    protected int getContentLayoutID() {
        return 0;
    }

    @Override
    public void bindMessage(ConversationMessage model) {
    }

    @Override
    public void bindModel(ConversationMessage model) {
        CharSequence content = MessageViewHolders.formatMessageContent(context, model);

        contentView.setText(content);
        SlimTextRenderer.applyRenderers(contentView, PatternType.Mention.getFilter(), mentionRender, Renderers.MENTION_TRANSFORMER);
        // Disabled on every bind, since the item view's clickable state is otherwise left as the
        // layout or superclass set it.
        itemView.setClickable(false);
        itemView.setLongClickable(false);
    }

    @Override
    public void recycle() {

    }

}

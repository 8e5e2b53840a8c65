/*
 * Holder for plain text messages. It fills the base content stub with a text layout, then renders
 * mentions, any attached decorators and a sub-group flag onto the message text. Every row tap is
 * forwarded to the item click listener.
 */
package com.valnonix.slim.im.views.recyclerview.conversation;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import com.valnonix.slim.R;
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

public class TextMessageViewHolder extends MessageViewHolder {
    protected final TextView contentView;
    private final ViewSpanRenderer<MentionContext> mentionRender;

    TextMessageViewHolder(View v, FormattedDateBuilder dateBuilder) {
        // The base constructor inflates the text content layout into the stub, so
        // message_content_tv exists by the time it is looked up below.
        super(v, ConversationMessageType.Text.ordinal(), dateBuilder);

        this.contentView = UiUtilities.getView(v, R.id.message_content_tv);
        mentionRender = new MentionSpanRenderer();

        // Clicks on the whole item are forwarded to the item click listener.
        v.setOnClickListener(this);
    }

    @Override
    protected int getContentLayoutID() {
        return R.layout.conversation_message_item_text;
    }

    @Override
    public void bindMessage(ConversationMessage model) {
        contentView.setText(model.content);

        // Mentions are rendered first, then each decorator in turn, all working on the text
        // already set on the view.
        SlimTextRenderer.applyRenderers(contentView, PatternType.Mention.getFilter(), mentionRender, Renderers.MENTION_TRANSFORMER);
        for (Decorator decorator : getDecorators()) {
            SlimTextRenderer.applyRenderers(contentView, decorator.pattern, decorator.viewSpanRenderer, decorator.transformer);
        }

        // Reads back the rendered text, so the flag is added in front of it with the earlier spans
        // kept; null means no sub-groups, and the text is left as it is.
        SpannableStringBuilder flagged = MessageViewHolders.generateFlagForMessage(context, contentView.getText(), model);
        if (flagged != null) {
            contentView.setText(flagged);
        }
    }
}

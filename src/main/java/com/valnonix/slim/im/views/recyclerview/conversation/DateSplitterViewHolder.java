/*
 * Fills a timeline row with the short, human-friendly date of the item it stands for; bindModel
 * does all the binding, while bindMessage and recycle do nothing.
 */
package com.valnonix.slim.im.views.recyclerview.conversation;

import android.view.View;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.ui.FormattedDateBuilder;

public class DateSplitterViewHolder extends MessageViewHolder {

    private final TextView timelineView;

    DateSplitterViewHolder(View itemView, FormattedDateBuilder dateBuilder) {
        super(itemView, dateBuilder);
        timelineView = UiUtilities.getView(itemView, R.id.message_date_splitter_tv);
    }

    @Override
    public void bindModel(ConversationMessage model) {
        // Only createdTime is read, so any item with a timestamp can serve as the splitter's
        // model.
        timelineView.setText(dateBuilder.formatHumanFriendlyShortDate(model.createdTime));
    }

    @Override
    protected int getContentLayoutID() {
        return 0;
    }

    @Override
    public void bindMessage(ConversationMessage model) {

    }

    @Override
    public void recycle() {

    }

}

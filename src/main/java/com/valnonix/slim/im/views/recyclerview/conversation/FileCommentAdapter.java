/*
 * Recycler adapter for a file's comment screen. Each item's type ordinal picks both the layout and
 * the holder: a header for the file, date-splitter rows, and every other type shown as a text
 * message. Binding passes the item straight to the holder's bindModel. Send-status updates find
 * the item by client id and change it in place before redrawing that one row.
 */
package com.valnonix.slim.im.views.recyclerview.conversation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessageType;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.im.views.recyclerview.RecyclerArrayAdapter;

public class FileCommentAdapter extends RecyclerArrayAdapter<ConversationMessage, MessageViewHolder> {

    private final FormattedDateBuilder dateBuilder;

    public FileCommentAdapter(FormattedDateBuilder dateBuilder) {
        this.dateBuilder = dateBuilder;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutID;
        // The same ordinal tests appear again when the holder is chosen; a new type must be added
        // to both, or the layout and the holder will not match.
        if (viewType == ConversationMessageType.CommentHeader.ordinal()) {
            layoutID = R.layout.conversation_message_item_comment_header;
        } else if (viewType == ConversationMessageType.TimeLine.ordinal()) {
            layoutID = R.layout.conversation_message_item_time_splitter;
        } else {
            layoutID = R.layout.conversation_message_item;
        }

        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(layoutID, parent, false);
        return viewType == ConversationMessageType.CommentHeader.ordinal()
                ? new CommentHeaderViewHolder(itemView, dateBuilder)
                : viewType == ConversationMessageType.TimeLine.ordinal()
                ? new DateSplitterViewHolder(itemView, dateBuilder)
                : new TextMessageViewHolder(itemView, dateBuilder);
    }

    @Override
    public int getItemViewType(int position) {
        ConversationMessage message = getItem(position);
        // This ordinal is what onCreateViewHolder compares against to pick the layout and holder.
        return message.type.ordinal();
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        ConversationMessage message = getItem(position);
        holder.bindModel(message);
    }

    public int findPositionForMessage(int clientId) {
        int position = -1;
        // Searches from the end, so with duplicate client ids the last match wins; returns -1 when
        // nothing matches, including for an empty list.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (clientId == items.get(i).message.clientId) {
                position = i;
                break;
            }
        }
        return position;
    }

    public void updateSendStatus(Message message) {
        int position = findPositionForMessage(message.clientId);

        // An unknown client id leaves the list unchanged and sends no notification.
        if (position == -1 || position < 0) return;

        ConversationMessage msg = items.get(position);
        // Only sendStatus is copied onto the stored message; its other fields stay as they were.
        msg.message.sendStatus = message.sendStatus;

        notifyItemChanged(position);
    }

}

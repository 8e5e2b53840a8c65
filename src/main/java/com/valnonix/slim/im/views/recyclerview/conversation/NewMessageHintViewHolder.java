/*
 * Holder for the new-message hint row: it uses the null-view base constructor, so it binds
 * nothing, recycles nothing and inflates no content layout.
 */
package com.valnonix.slim.im.views.recyclerview.conversation;

import android.view.View;

import com.valnonix.slim.im.models.ConversationMessage;

public class NewMessageHintViewHolder extends MessageViewHolder {
    NewMessageHintViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void recycle() {}

    @Override
    public void bindModel(ConversationMessage model) {}

    @Override
    protected int getContentLayoutID() {
        return 0;
    }

    @Override
    public void bindMessage(ConversationMessage model) {
    }
}

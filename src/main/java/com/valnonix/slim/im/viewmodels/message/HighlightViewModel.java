/*
 * Loads the conversation's highlight messages in pages of 20. Each page is keyed by lastMsg's id
 * and merged into the list through combineConversationMessages with the result's hasMore flag.
 */
package com.valnonix.slim.im.viewmodels.message;

import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationMessage;
import com.google.common.collect.ImmutableList;

import rx.Observable;

public class HighlightViewModel extends MessageViewModel {

    public HighlightViewModel(final TeamSession teamSession, final Conversation conversation) {
        super(teamSession, conversation);
    }

    @Override
    public Observable<ImmutableList<ConversationMessage>> retrieveMessages(
            final ConversationMessage lastMsg) {
        // lastMsg's id serves as the paging cursor, and hasMore decides whether further pages are
        // reported.
        return conversation.getHighlightMessages(lastMsg.id(), 20)
                .map(option -> combineConversationMessages(lastMsg, option.messages(),
                        option.hasMore()));
    }
}

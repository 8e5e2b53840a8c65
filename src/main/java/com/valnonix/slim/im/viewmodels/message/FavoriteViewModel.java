/*
 * Loads starred messages in pages of 20. The configured view type chooses between stars across the
 * whole team session and stars in the current conversation. Any other view type yields an empty
 * observable, so nothing is loaded.
 */
package com.valnonix.slim.im.viewmodels.message;

import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationMessage;
import com.google.common.collect.ImmutableList;

import rx.Observable;

public class FavoriteViewModel extends MessageViewModel {

    public FavoriteViewModel(final TeamSession teamSession,
            final Conversation conversation) {
        super(teamSession, conversation);
    }

    @Override
    public Observable<ImmutableList<ConversationMessage>> retrieveMessages(
            final ConversationMessage lastMsg) {
        final MessageViewConfig config = getConfiguration();

        final Observable<ImmutableList<ConversationMessage>> result;
        // Example: StarGlobal queries teamSession, StarCurrent queries conversation, and any other
        // type completes at once with no page.
        switch (config.viewType) {
        case StarGlobal:
            result = getTeamStarMessages(lastMsg);
            break;

        case StarCurrent:
            result = getStarMessages(lastMsg);
            break;

        default:
            result = Observable.empty();
            break;
        }

        return result;
    }

    private Observable<ImmutableList<ConversationMessage>> getStarMessages(
            final ConversationMessage lastMsg) {
        // Both star loaders use lastMsg's id as the paging cursor and pass the result's hasMore
        // flag to combineConversationMessages.
        return conversation.getStarMessages(lastMsg.id(), 20)
                .map(option ->
                        combineConversationMessages(lastMsg, option.messages(), option.hasMore()));
    }

    private Observable<ImmutableList<ConversationMessage>> getTeamStarMessages(
            final ConversationMessage lastMsg) {
        return teamSession.getStarredMessages(lastMsg.id(), 20)
                .map(option ->
                        combineConversationMessages(lastMsg, option.messages(), option.hasMore()));
    }
}

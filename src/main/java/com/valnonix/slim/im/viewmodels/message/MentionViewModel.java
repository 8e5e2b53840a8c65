/*
 * Loads one page of mention messages and formats it through the base class's combine step. The
 * global mention types read from the team session and MentionCurrent reads from the current
 * conversation. The view type is never Conversation here, so formatting only adds date markers.
 */
package com.valnonix.slim.im.viewmodels.message;

import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationMessage;
import com.google.common.collect.ImmutableList;

import rx.Observable;

public class MentionViewModel extends MessageViewModel {

    public MentionViewModel(TeamSession teamSession, Conversation conversation) {
        super(teamSession, conversation);
    }

    @Override
    public Observable<ImmutableList<ConversationMessage>> retrieveMessages(final ConversationMessage lastMsg) {
        MessageViewConfig config = getConfiguration();
        Observable<ImmutableList<ConversationMessage>> mentionMessages = Observable.empty();
        // The config is read on every call, so configure must set a mention type first. Any other
        // type, including the default Conversation, leaves the empty observable, which completes
        // without emitting.
        switch (config.viewType) {
            case MentionGlobal:
            case MentionGlobalOnly:
                mentionMessages = getTeamMentionMessages(lastMsg);
                break;
            case MentionCurrent:
                mentionMessages = getMentionMessages(lastMsg);
                break;
        }

       return mentionMessages;
    }


    private Observable<ImmutableList<ConversationMessage>> getMentionMessages(final ConversationMessage lastMsg) {
        // lastMsg.id() is evaluated before the observable exists, so a null lastMsg throws
        // NullPointerException on the call itself.
        return conversation.getMentions(lastMsg.id(), MessageViewConfig.COUNT_MESSAGES_THRESHOLD)
                .map(mentions -> combineConversationMessages(lastMsg, mentions.messages(), mentions.hasMore()));
    }

    private Observable<ImmutableList<ConversationMessage>> getTeamMentionMessages(final ConversationMessage lastMsg) {
        return teamSession.getMentions(lastMsg.id(), MessageViewConfig.COUNT_MESSAGES_THRESHOLD)
                .map(mentions -> combineConversationMessages(lastMsg, mentions.messages(), mentions.hasMore()));
    }
}

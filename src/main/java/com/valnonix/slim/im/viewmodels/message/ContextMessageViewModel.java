/*
 * Pages through the messages around one chosen message. The first load centres on that message;
 * the before and after loaders then extend the list from an anchor message in 20-message steps.
 * All three loaders reuse one mutable options object and reset it before each request. Every page
 * passes through selectMessage, which marks the chosen message as selected the first time it
 * appears in a page.
 */
package com.valnonix.slim.im.viewmodels.message;

import com.valnonix.slim.common.helpers.ContextMessageOptions;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessages;
import com.google.common.collect.ImmutableList;

import rx.Observable;
import rx.functions.Func1;

public class ContextMessageViewModel extends MessageViewModel {

    /**
     * Shared by all three loaders and reset before each request, so fields such as beforeCount or
     * afterCount set for one direction do not carry over into the next.
     */
    private final ContextMessageOptions messageOptions;
    private final int DEFAULT_CONTEXT_MESSAGE_COUNT = 5;
    private final Message contextMessage;
    /**
     * Once true, selectMessage stops scanning pages, so the chosen message is marked only once.
     */
    private boolean hasFoundContextMessage = false;

    public ContextMessageViewModel(final TeamSession teamSession, final Conversation conversation,
            final Message contextMessage) {
        super(teamSession, conversation);

        messageOptions = new ContextMessageOptions();
        this.contextMessage = contextMessage;
        // Marks the context message as selected the first time it shows up in a page
        selectMessage = conversationMessages -> {
            if (!hasFoundContextMessage) {
                for (ConversationMessage msg : conversationMessages) {
                    // Matching is by id, so the item marked is the copy in the loaded page, not
                    // contextMessage itself.
                    if (msg.id() == this.contextMessage.id) {
                        msg.setSelected(true);
                        hasFoundContextMessage = true;
                        return conversationMessages;
                    }
                }
            }

            return conversationMessages;
        };
    }

    private final Func1<ImmutableList<ConversationMessage>, ImmutableList<ConversationMessage>>
            selectMessage;

    @Override
    public Observable<ImmutableList<ConversationMessage>> retrieveMessages(
            final ConversationMessage lastMsg) {
        messageOptions.reset();
        // The EMPTY_MESSAGE sentinel, compared by reference, means there is nothing loaded yet, so
        // the query centres on the context message; otherwise it centres on lastMsg.
        if (lastMsg == ConversationMessages.EMPTY_MESSAGE) {
            messageOptions.msgId = contextMessage.id;
        } else {
            messageOptions.msgId = lastMsg.id();
        }
        // Asks for DEFAULT_CONTEXT_MESSAGE_COUNT (5) surrounding messages; hasMore is passed as
        // true regardless of the result.
        messageOptions.contextCount = DEFAULT_CONTEXT_MESSAGE_COUNT;

        return teamSession.getContextMessages(messageOptions)
                .map(result -> combineConversationMessages(lastMsg, result.messages(), true))
                .map(selectMessage);
    }

    public Observable<ImmutableList<ConversationMessage>> retrieveBeforeMessages(
            final ConversationMessage lastMsg) {
        // A non-positive id gives no anchor, so the observable completes without emitting and no
        // request is made.
        if (lastMsg.id() <= 0) {
            return Observable.empty();
        } else {
            messageOptions.reset();
            messageOptions.msgId = lastMsg.id();
            messageOptions.beforeCount = 20L;
            // The anchor message is excluded from the page because the list already holds it.
            messageOptions.includingCurrentMsg = false;

            return teamSession.getContextMessages(messageOptions)
                    .map(result -> combineConversationMessages(lastMsg, result.messages(),
                            result.leadingMsgId() != 0))
                    .map(selectMessage);
        }
    }

    public Observable<ImmutableList<ConversationMessage>> retrieveAfterMessages(
            final ConversationMessage lastMsg) {
        if (lastMsg.id() <= 0) {
            return Observable.empty();
        } else {
            messageOptions.reset();
            messageOptions.msgId = lastMsg.id();
            messageOptions.includingCurrentMsg = false;
            messageOptions.afterCount = 20L;

            // Uses the four-argument combineConversationMessages overload with an extra true flag,
            // unlike the other loaders, and always reports more messages.
            return teamSession.getContextMessages(messageOptions)
                    .map(result -> combineConversationMessages(lastMsg,
                            result.messages(), true, true))
                    .map(selectMessage);
        }
    }
}

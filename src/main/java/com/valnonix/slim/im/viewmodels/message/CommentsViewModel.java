/*
 * Backs a comment-thread view for one target message. When the target is itself a comment, every
 * operation is redirected to that comment's parent, so loading, filtering of incoming messages,
 * update events, forwarding, starring, sending and download tokens all act on the thread's root
 * message. The header observable builds one conversation message for the root and turns it into a
 * comment header. Incoming comments and root updates are filtered by the root id and delivered on
 * the Android main thread.
 */
package com.valnonix.slim.im.viewmodels.message;

import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.message.CommentMessage;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessageType;
import com.valnonix.slim.im.models.ConversationMessages;
import com.google.common.collect.ImmutableList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class CommentsViewModel extends ConversationViewModel {

    /**
     * The message the thread was opened from; it may be the root itself or a comment under it.
     */
    private final ConversationMessage targetMsg;

    public CommentsViewModel(final TeamSession teamSession, final Conversation conversation,
            final ConversationMessage targetMsg) {
        super(teamSession, conversation);

        this.targetMsg = targetMsg;
    }

    public Observable<ConversationMessage> getTargetConversationMessage() {
        return Observable.<ConversationMessage>create(subscriber -> {
            // A comment's parent is a plain Message, so it goes through messageBuilder() to become
            // a ConversationMessage before the header is made; a non-comment target is already one
            // and is emitted as is.
            if (targetMsg.type == ConversationMessageType.Comment) {
                Observable.just(targetMsg.message.asComment().parentMessage)
                        .flatMap(messageBuilder())
                        .subscribe(subscriber);
            } else {
                subscriber.onNext(targetMsg);
                subscriber.onCompleted();
            }
        })
                .map(ConversationMessages::generateCommentHeader)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns the root Message object, with the same comment-to-parent redirection that
     * getTargetId applies to ids.
     */
    private Message getTargetMessage() {
        return targetMsg.type == ConversationMessageType.Comment ? targetMsg.message.asComment().parentMessage
                : targetMsg.message;
    }

    @Override
    public Observable<ConversationMessage> messageArrive() {
        // Only comments whose parentMsgId equals the root id pass; other message kinds and
        // comments on other threads are dropped.
        return conversation.messageArrive()
                .filter(msg -> msg instanceof CommentMessage
                        && ((CommentMessage)msg).parentMsgId == getTargetId())
                .flatMap(messageBuilder())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<ImmutableList<ConversationMessage>> retrieveMessages(
            final ConversationMessage lastMsg) {
        // Requests 20 comments under the root per page, using lastMsg's id as the cursor, and
        // passes the result's hasMore flag to combineConversationMessages.
        return conversation.getCommentMessages(getTargetId(), lastMsg.id(), 20)
                .map(option -> combineConversationMessages(lastMsg,
                        option.messages(), option.hasMore()));
    }

    /**
     * Example: a comment whose parentMsgId is 42 gives 42, not its own id, and a plain message
     * with id 42 also gives 42, so both open the same thread.
     */
    private long getTargetId() {
        return targetMsg.type == ConversationMessageType.Comment ? targetMsg.message.asComment().parentMsgId
                : targetMsg.id();
    }

    public Observable<Message> forwardMessage(final Pinable tid) {
        return conversation.forwardMessageToConversation(getTargetMessage(), tid);
    }

    public Observable<Message> starMessage() {
        return conversation.starMessage(getTargetMessage());
    }

    /**
     * Emits only update events for the root message, not for comments under it.
     */
    public Observable<Message> getUpdate() {
        return conversation.messageUpdate()
                .filter(msg -> msg.id == getTargetId())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The new comment is always attached to the root, even when the thread was opened from a
     * comment.
     */
    public void sendComments(final String comment) {
        conversation.sendCommentMessage(getTargetId(), comment);
    }

    /**
     * The token is requested for the root message as a file via asFile().
     */
    public Observable<String> getDownloadToken() {
        return teamSession.fileManager()
                .downloader()
                .message(getTargetMessage().asFile())
                .getToken();
    }
}

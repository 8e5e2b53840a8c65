/*
 * Drives a file viewer for a single FileMessage: resolving its conversation message, starring or
 * forwarding it, watching its updates and getting a download token. Each conversation action finds
 * the conversation from the message's target and targetType, delegates to it and delivers results
 * on the Android main thread. getConversationMessage, getUpdate and getToken read the stored
 * message, so setMessage must come first.
 */
package com.valnonix.slim.im.viewmodels;

import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.message.FileMessage;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.MessageBuilder;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class FileViewerViewModel extends ReactiveViewModel {

    private final TeamSession teamSession;
    private final MessageBuilder messageBuilder;

    private FileMessage message;

    public FileViewerViewModel(TeamSession session) {
        this.teamSession = session;
        this.messageBuilder = new MessageBuilder(session);
    }

    public FileMessage getMessage() {
        return message;
    }

    public Observable<ConversationMessage> getConversationMessage() {
        // Runs the stored message through the MessageBuilder as the flatMap function, turning the
        // FileMessage into a ConversationMessage.
        return Observable.just(message).flatMap(messageBuilder).observeOn(AndroidSchedulers.mainThread());
    }

    public void setMessage(FileMessage message) {
        this.message = message;
    }

    /**
     * Uses the message passed in, which shadows the stored field, to find the conversation.
     */
    public Observable<Message> starMessage(Message message) {
        return teamSession.conversationManager()
                .getConversation(message.target, PinableTargetType.fromString(message.targetType))
                .flatMap(con -> con.starMessage(message))
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Message> forwardMessage(Message original, Pinable targetProfile) {
        return teamSession.conversationManager()
                .getConversation(original.target, PinableTargetType.fromString(original.targetType))
                .flatMap(con -> con.forwardMessageToConversation(original, targetProfile))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Keeps only updates to this message by comparing the ids' int values rather than boxed
     * references; the lambda reads the field on each update, so a later setMessage changes which
     * id passes.
     */
    public Observable<Message> getUpdate() {
        return teamSession.conversationManager()
                .getConversation(message.target, PinableTargetType.fromString(message.targetType))
                .flatMap(con -> con.messageUpdate())
                .filter(u -> u.id.intValue() == message.id.intValue())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<String> getToken() {
        return teamSession.fileManager().downloader().message(message).getToken();
    }

    @Override
    public void subscribe() {

    }

    @Override
    public void unSubscribe() {

    }
}

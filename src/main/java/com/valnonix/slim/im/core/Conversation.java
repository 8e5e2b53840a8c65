/*
 * Declares one chat conversation as seen by its callers. It offers Rx Observables for arriving and
 * updated messages and paged queries for history, comment, mention, highlighted, starred and file
 * messages, each emitting MessageRetrievalCallback values. It also sends text, comment and file
 * messages, acts on single messages (delete, forward, star, highlight), keeps a draft and tracks
 * unread status. SendMessageCallback is the listener type that registerSendMessageListener and
 * unregisterSendMessageListener take.
 */
package com.valnonix.slim.im.core;

import com.valnonix.slim.common.helpers.MessageRetrievalCallback;
import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.UnreadStatus;
import com.valnonix.slim.common.models.file.ParcelFile;
import com.valnonix.slim.common.models.file.ProgressCallback;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.message.DraftMessage;
import com.valnonix.slim.common.models.message.Message;
import com.google.common.collect.ImmutableList;

import rx.Observable;

/**
 * - Messages are sent or received
 * - Messages are starred
 * - Track unread status
 */
public interface Conversation extends Pinable {

    Observable<Message> messageArrive();

    Observable<Message> messageUpdate();

    /**
     * Each paged query takes a starting time and a maximum count; getCommentMessages also takes
     * the id of the message whose comments it fetches.
     */
    Observable<MessageRetrievalCallback> getHistoryMessages(long fromTime, int count);

    Observable<MessageRetrievalCallback> getCommentMessages(long messageId, long fromTime, int count);

    Observable<MessageRetrievalCallback> getMentions(long fromTime, int count);

    Observable<MessageRetrievalCallback> getHighlightMessages(long fromTime, int count);

    Observable<MessageRetrievalCallback> getStarMessages(long fromTime, int count);

    Observable<MessageRetrievalCallback> getFileMessages(long fromTime, int count);

    void sendTextMessage(String content);

    void sendCommentMessage(long parentId, String content);

    void sendFileMessage(ParcelFile parcelFile);

    void markAsPinned(Boolean pinned);

    void registerSendMessageListener(SendMessageCallback callback);

    void unregisterSendMessageListener(SendMessageCallback callback);

    boolean isAlive();

    Observable<Message> deleteMessage(Message message);

    /**
     * The target is any Pinable, the same type this interface extends.
     */
    Observable<Message> forwardMessageToConversation(Message message, Pinable pinable);

    /**
     * The ProgressCallback is passed alongside the file, and the Observable emits a ParcelFile.
     */
    Observable<ParcelFile> uploadFile(ParcelFile parcelFile, ProgressCallback callback);

    @Override
    UnreadStatus getUnreadStatus();

    ConversationProfile getProfile();

    void eraseUnreadStatus();

    Observable<Message> starMessage(Message message);

    Observable<Message> highLightMessage(Message message);

    interface SendMessageCallback {
        void onMessageSent(Message message);
    }


    void saveDraft(String content);

    DraftMessage loadDraft();

    /**
     * Returns an ImmutableList, so callers cannot change the cached messages through it.
     */
    ImmutableList<Message> getCachedMessages();

}

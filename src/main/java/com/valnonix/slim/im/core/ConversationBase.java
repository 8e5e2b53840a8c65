package com.valnonix.slim.im.core;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.common.helpers.MessageRetrievalCallback;
import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.UnreadStatus;
import com.valnonix.slim.common.models.Valuable;
import com.valnonix.slim.common.models.file.ParcelFile;
import com.valnonix.slim.common.models.file.ProgressCallback;
import com.valnonix.slim.common.models.im.CommandType;
import com.valnonix.slim.common.models.im.ConversationInfo;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.Event;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.NotificationType;
import com.valnonix.slim.common.models.message.CommentMessage;
import com.valnonix.slim.common.models.message.DraftMessage;
import com.valnonix.slim.common.models.message.FileMessage;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.common.models.message.TextMessage;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.core.helpers.MessageHelpers;
import com.valnonix.slim.im.core.models.IMEvent;
import com.valnonix.slim.im.core.protocol.Channel;
import com.valnonix.slim.im.core.protocol.Host;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;
import rx.subscriptions.CompositeSubscription;

public abstract class ConversationBase extends SessionBase<ConversationBase>
            implements Conversation {
    private static final EmptyRetrievalCallback EMPTY_RETRIEVAL_CALLBACK = new EmptyRetrievalCallback();
    private static class EmptyRetrievalCallback implements MessageRetrievalCallback {
        @Override public boolean hasMore() { return false; }
        @Override public ImmutableList<Message> messages() { return ImmutableList.of(); }
    }

    protected static final int INVALID_MESSAGE_ID = -1;
    protected final List<Message> cachedMessages = Lists.newArrayList();
    private final ConversationInfo conversationInfo;
    protected final UnreadStatus unreadStatus;
    final MessageSession messageSession;
    final Channel<JsonNode> messageChannel;
    final DraftMessage draftMessage = new DraftMessage();
    final CompositeSubscription compositeSubscription = new CompositeSubscription();

    private final Queue<Message> messageQueue = Queues.newArrayDeque();
    private final Subject<Message, Message> messageSubject = PublishSubject.create();
    private final PublishSubject<Message> messageUpdateSubject = PublishSubject.create();

    private final ArrayList<Conversation.SendMessageCallback> sendMessageCallbacks = Lists.newArrayList();
    private boolean historyMessageLoadComplete = false;
    @Inject DeviceSession deviceSession;
    @Inject ObjectMapper objectMapper;
    @Inject Host host;

    ConversationBase(MessageSession messageSession, ConversationInfo conversationInfo, Channel<JsonNode> channel) {
        this.messageSession = messageSession;
        this.conversationInfo = conversationInfo;
        messageChannel = channel;
        unreadStatus = new UnreadStatus();
        unreadStatus.targetType = getTargetType().value();
        unreadStatus.target = conversationInfo.profile.id;
        unreadStatus.count = conversationInfo.unreadMsgCount;
        unreadStatus.position = conversationInfo.lastReadMsgId;

        if (conversationInfo.message != null) {
            cachedMessages.add(conversationInfo.message);
        }
        initMessageChannel();
        ImCore.Initializer.get().inject(this);
    }

    void updateConversationInfo (ConversationInfo info) {
        conversationInfo.lastReadMsgId = info.lastReadMsgId;
        conversationInfo.profile = info.profile;
        conversationInfo.message = info.message;
        conversationInfo.unreadMsgCount = info.unreadMsgCount;
        unreadStatus.count = info.unreadMsgCount;
        unreadStatus.position = info.lastReadMsgId;
    }

    @Override
    public UnreadStatus getUnreadStatus() {
        return unreadStatus;
    }

    private Message findMessageFromCacheById(final long id) {
        Observable<Message> observable = Observable.from(cachedMessages)
                .filter(message -> message.id != null && message.id == id);

        return observable.toBlocking().firstOrDefault(null);
    }

    private Message findMessageFromQueueByClientId(final int clientId) {
        Observable<Message> observable = Observable.from(messageQueue)
                .filter(new Func1<Message, Boolean>() {
                    @Override
                    public Boolean call(Message message) {
                        return message.clientId == clientId;
                    }
                });

        return observable.toBlocking().firstOrDefault(null);
    }

    private Message findMessageFromCacheByClientId(final int clientId) {
        ImmutableList<Message> reversed = ImmutableList.copyOf(cachedMessages).reverse();
        Observable<Message> observable = Observable.from(reversed)
                .filter(new Func1<Message, Boolean>() {
                    @Override
                    public Boolean call(Message message) {
                        return message.clientId == clientId;
                    }
                });

        return observable.toBlocking().firstOrDefault(null);
    }

    private void publishMessageArrive(Event event) {
        messageSession.pushNotification(event);
    }

    final void handleAck(JsonNode res) {
        logger.info("[Conversation] handleAck");
        long errCode = res.get("result").asLong();
        int clientId = res.get("client_msg_id").asInt();
        Message message = findMessageFromQueueByClientId(clientId);
        if (message == null) { return; }
        messageQueue.remove(message);

        if (errCode == 0L) {
            long messageId = res.get("msg_id").asLong();
            message.id = messageId;
            // update last read msg position, used for populate unread count.
            if (unreadStatus.position < message.id) {
                unreadStatus.position = message.id;
            }
            message.sendStatus = Message.SendStatus.SendOut;
        } else {
            message.sendStatus = Message.SendStatus.SendFail;
        }

        dispatchSendMessageResult(message);
    }

    private void onMessageArrive(Event event) {
        conversationInfo.message = event.message;
        publishMessageArrive(event);
        Message msg = event.message;

        if (isMsgComeFromOtherDevice(msg)) {
            processNewMessage(msg);
        } else {
            processMessageInQueue(msg);
        }
    }

    private void processNewMessage(Message msg) {
        logger.info("[Conversation] processNewMessage");
        // Broadcast the new message to the subscribers of messageSubject via onNext(...).
        // Note: messageSubject and messageUpdateSubject are PublishSubject i.e. they are responsible
        // for delivering observed messages (i.e. messages sent out via .onNext method) to subscribers.
        cachedMessages.add(msg);
        messageSubject.onNext(msg);

        // increase unreadCount for messages after the latest read position;
        // if the message is sent by current user, reset the count and move the position.
        if (unreadStatus.position < msg.id) {
            if (!isMsgSentByMe(msg)) {
                unreadStatus.count = unreadStatus.count + 1;
            } else {
                unreadStatus.count = 0;
                unreadStatus.position = msg.id;
            }
            dispatchUnreadStatusEvent(unreadStatus);
        }
    }

    private void dispatchUnreadStatusEvent(final UnreadStatus unreadStatus) {
        logger.warn("[Conversation] dispatchUnreadStatusEvent -> count: {}, position: {}, target: {}",
                unreadStatus.count, unreadStatus.position, unreadStatus.target);
        messageSession.statusManager().emitUnreadStatus(unreadStatus);
    }

    private void processMessageInQueue(Message message) {
        logger.info("[Conversation] processMessageInQueue");
        Message msgInQueue = findMessageFromQueueByClientId(message.clientId);
        if (msgInQueue == null) {
            return;
        }

        messageQueue.remove(msgInQueue);
        //update id from the new one
        msgInQueue.id = message.id;
        // update last read msg position, used for populate unread count.
        if (unreadStatus.position < message.id) {
            unreadStatus.position = message.id;
        }
        msgInQueue.createdTime = message.createdTime;
        msgInQueue.sendStatus = Message.SendStatus.SendOut;

        if (msgInQueue instanceof CommentMessage) {
            CommentMessage comment = (CommentMessage)msgInQueue;
            comment.parentMessage = ((CommentMessage) message).parentMessage;
        }
        dispatchSendMessageResult(msgInQueue);
    }

    private void onMessageRead(Event event) {
        // decrease unreadCount for the latest read position
        if (unreadStatus.position < event.lastReadMessageId) {
            unreadStatus.position = event.lastReadMessageId;
            unreadStatus.count = calculateUnreadCount(event.lastReadMessageId);
        } else {
            unreadStatus.count = 0;
        }

        dispatchUnreadStatusEvent(unreadStatus);
    }

    private void onMessageStar(Event event) {
        int position = getPositionFromCacheMessages(event.messageId);
        if (position >= 0) {
            event.message = cachedMessages.get(position);
            event.message.isStarred = true;
        }

        publishMessageUpdate(event);
    }

    private void onMessageUnStar(Event event) {
        int position = getPositionFromCacheMessages(event.messageId);
        if (position >= 0) {
            event.message = cachedMessages.get(position);
            event.message.isStarred = false;
        }

        publishMessageUpdate(event);
    }

    private void onMessageHighlight(Event event) {
        int position = getPositionFromCacheMessages(event.messageId);
        if (position >= 0) {
            event.message = cachedMessages.get(position);
            event.message.isHighlight = true;
        }

        publishMessageUpdate(event);
    }

    private void onMessageUnHighlight(Event event) {
        int position = getPositionFromCacheMessages(event.messageId);
        if (position >= 0) {
            event.message = cachedMessages.get(position);
            event.message.isHighlight = false;
        }

        publishMessageUpdate(event);
    }

    private void onMessageDelete(Event event) {
        int position = getPositionFromCacheMessages(event.messageId);
        if (position >= 0) {
            cachedMessages.get(position).status = "deleted";
        }

        publishMessageUpdate(event);
    }

    private void onMessageUpdate(Event event) {
        int position = getPositionFromCacheMessages(event.messageId);
        if (position >= 0) {
            cachedMessages.get(position).subGroups = Lists.newArrayList(event.message.subGroups);
        }

        publishMessageUpdate(event);
    }

    private void publishMessageUpdate(Event event) {
        if (event.message != null) {
            messageUpdateSubject.onNext(event.message);
        }
    }


    private int getPositionFromCacheMessages(long messageId) {
        Message holder = new TextMessage();
        holder.id = messageId;
        return Collections.binarySearch(cachedMessages, holder);
    }

    final void handleNotification(Event event) {
        if (event.type.equals(NotificationType.MessageArrive.value())) {
            this.onMessageArrive(event);
        } else if (event.type.equals(NotificationType.MessageRead.value())) {
            this.onMessageRead(event);
        } else if (event.type.equals(NotificationType.MessageStar.value())) {
            this.onMessageStar(event);
        } else if (event.type.equals(NotificationType.MessageUnstar.value())) {
            this.onMessageUnStar(event);
        } else if (event.type.equals(NotificationType.MessageHighlight.value())) {
            this.onMessageHighlight(event);
        } else if (event.type.equals(NotificationType.MessageUnhighlight.value())) {
            this.onMessageUnHighlight(event);
        } else if (event.type.equals(NotificationType.MessageDelete.value())) {
            this.onMessageDelete(event);
        } else if (event.type.equals(NotificationType.MessageUpdate.value())) {
            this.onMessageUpdate(event);
        }
    }

    private synchronized int calculateUnreadCount(long lastReadMessageId) {
        int count = 0;
        for (int i = cachedMessages.size() - 1; i >= 0; i--) {
            Message msg = cachedMessages.get(i);
            if (msg.id  <= lastReadMessageId) {
                break;
            }
            count++;
        }
        return count;
    }

    private boolean isMsgSentByMe(Message message) {
        return message.sender.longValue() == deviceSession.getCurrentUser().id;
    }

    private boolean isMsgComeFromOtherDevice(Message message) {
        return message.clientId == 0 || (findMessageFromCacheByClientId(message.clientId) == null);
    }

    @Override
    public long getUpdatedTime() {
        return this.getProfile().updatedTime;
    }

    @Override
    public boolean isPinned() {
        return getProfile().isStarred;
    }

    private void initMessageChannel() {
        Subscription subscription = messageChannel.getEvent()
                .map(res -> (List<Event>) objectMapper.convertValue(res.get("events"),
                            objectMapper.getTypeFactory().constructCollectionType(List.class, IMEvent.class)))
                .flatMap(events -> Observable.from(events))
                // Filter out the event that is not meant for the current conversation.
                .filter(event -> eventRouter(event))
                .subscribe(event -> handleNotification(event));
        compositeSubscription.add(subscription);
    }

    final boolean eventRouter(Event event) {
        return (event.target == this.getTargetId())
                && event.targetType.equals(getTargetType().toString());
    }

    protected void sendMessage(Message message) {
        Preconditions.checkNotNull(message);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(message.content()));

        // Clear the draft.
        draftMessage.content = null;

        message.sendStatus = Message.SendStatus.Sending;
        message.sender = deviceSession.getCurrentUser().id;
        message.createdTime = System.currentTimeMillis();
        message.clientId = messageSession.getMessageToken();

        // Placeholder id until the server acknowledges the message.
        message.id = 0L;

        messageQueue.add(message);
        cachedMessages.add(message);
        messageSubject.onNext(message);

        ImmutableMap<String,Object> req = ImmutableMap.of(
                "client_msg_id", message.clientId,
                "result", "ok",
                "message", message);

        messageChannel.request(CommandType.SendMessage, req, res -> res)
                .subscribe(res -> handleAck(res), err -> {
                    message.sendStatus = Message.SendStatus.SendFail;
                    dispatchSendMessageResult(message);
                });
    }

    @Override
    public Observable<MessageRetrievalCallback> getHistoryMessages(long lastMsgId, int count) {
        return historyMessageLoadComplete ? Observable.just(EMPTY_RETRIEVAL_CALLBACK)
                : getMessagesInternal(INVALID_MESSAGE_ID, lastMsgId, count, CommandType.GetHistory)
                .map(payload -> {
                    historyMessageLoadComplete = !payload.hasMore();
                    if (payload.messages().size() > 0) {
                        cachedMessages.addAll(0, payload.messages());
                    }
                    return payload;
                });
    }

    protected Observable<MessageRetrievalCallback> getMessagesInternal(long parentMsgId, long msgId, int count, Valuable type) {
        ImmutableMap.Builder<String, Object> reqBuilder = ImmutableMap.builder();
        if (parentMsgId == INVALID_MESSAGE_ID) {
            reqBuilder.put("target_type", getTypeInternal());
            reqBuilder.put("target", getTargetId());
        } else {
            reqBuilder.put("parent_msg_id", parentMsgId);
            reqBuilder.put("msg_id", msgId);
        }
        return MessageHelpers.getMessages(messageChannel, reqBuilder.build(), objectMapper, msgId, count, type);
    }

    @Override
    public Observable<MessageRetrievalCallback> getFileMessages(long lastMsgId, int count) {
        return getMessagesInternal(INVALID_MESSAGE_ID, lastMsgId, count, CommandType.GetFileList);
    }

    @Override
    public Observable<MessageRetrievalCallback> getHighlightMessages(long lastMsgId, int count) {
        return getMessagesInternal(INVALID_MESSAGE_ID, lastMsgId, count, CommandType.GetHighlightList);
    }

    @Override
    public Observable<MessageRetrievalCallback> getStarMessages(long lastMsgId, int count) {
        return getMessagesInternal(INVALID_MESSAGE_ID, lastMsgId, count, CommandType.GetStarredMessages);

    }

    @Override
    public Observable<MessageRetrievalCallback> getCommentMessages(long parentMsgId, long lastMsgId, int count) {
        return getMessagesInternal(parentMsgId, lastMsgId, count, CommandType.GetCommentMessages);
    }

    @Override
    public String getName() {
        return this.getProfile().name;
    }

    @Override
    public String getSortKey() {
        return getProfile().sortKey;
    }

    @Override
    public ConversationProfile getProfile(){
        return conversationInfo.profile;
    }

    void updateProfile(GroupProfile groupProfile) {
        logger.warn("update profile");
        PinableTargetType targetType = getTargetType();
        if (targetType == PinableTargetType.Group || targetType == PinableTargetType.Channel) {
            GroupProfile profile = getProfile().asGroup();
            profile.isStarred = groupProfile.isStarred;
            profile.type = groupProfile.type;
            profile.description = groupProfile.description;
            profile.name = groupProfile.name;
        }
    }

    @Override
    public void markAsPinned(Boolean isPinned) {
        this.getProfile().isStarred = isPinned;
    }

    @Override
    public long getTargetId() {
        return this.getProfile().id;
    }

    @Override
    public Message getLastMessage() {
        if (conversationInfo.message != null) {
            draftMessage.id = conversationInfo.message.id;
            draftMessage.createdTime = conversationInfo.message.createdTime;
        }
        return TextUtils.isEmpty(draftMessage.content)
                ? conversationInfo.message
                : draftMessage;
    }

    @Override
    public String getSubject() {
        throw new UnsupportedOperationException("getSubject is not supported on UserConversation.");
    }

    @Override
    public void saveDraft(String text) {
        draftMessage.content = text;
        draftMessage.createdTime = System.currentTimeMillis();
        draftMessage.targetType = getTargetType().value();
        draftMessage.sender = deviceSession.getCurrentUser().id;
    }

    @Override
    public DraftMessage loadDraft() {
        return draftMessage;
    }

    @Override
    public void sendTextMessage(String content) {
        TextMessage message = new TextMessage();
        message.targetType = getTypeInternal();
        message.target = getTargetId();
        message.content = content.trim();

        sendMessage(message);
    }

    private String getTypeInternal() {
        return getTargetType().toString();
    }

    @Override
    public Observable<ParcelFile> uploadFile(ParcelFile parcel, final ProgressCallback callback) {
        return deviceSession.getCurrentTeamSession().fileManager().uploader()
                .progress(callback)
                .setParcelFile(parcel)
                .upload()
                .map(response -> parcel);
    }

    @Override
    public void sendFileMessage(ParcelFile parcelFile) {
        FileMessage message = new FileMessage();
        message.targetType = getTypeInternal();
        message.target = getTargetId();
        message.thumbnailUri = parcelFile.thumbnailUri;
        message.metadata.uuid = parcelFile.uuid;
        message.metadata.fileName = parcelFile.name;
        message.metadata.mimeType = parcelFile.contentType;
        message.metadata.fileSize = parcelFile.size;
        sendMessage(message);
    }

    @Override
    public void sendCommentMessage(long parentMsg, String content) {
        CommentMessage message = new CommentMessage();
        message.targetType = getTypeInternal();
        message.target = getTargetId();
        message.content = content.trim();
        message.parentMsgId = parentMsg;
        message.parentMessage = findMessageFromCacheById(parentMsg);
        sendMessage(message);
    }

    Observable<UnreadStatus> updateReadStatus(final UnreadStatus status) {
        if (status.position < unreadStatus.position) {
            // Ignore a status older than the current read position.
            return Observable.empty();
        }

        ImmutableMap<String, Object> req = ImmutableMap.of(
                "target", getTargetId(),
                "target_type", getTypeInternal(),
                "last_read_message", status.position);
        return messageChannel.request(CommandType.UpdateReadStatus, req, res-> status)
                .doOnNext(s -> updateUnreadStatusInternal(s));
    }

    @Override
    public void eraseUnreadStatus() {
        UnreadStatus unreadStatus = new UnreadStatus();
        unreadStatus.count = 0;

        // when user read the message from current conversation, clear the unread count.
        // Set unreadStatus position to the latest message.
        Message message = conversationInfo.message;
        if (message == null || message.id == null) {
            return;
        }
        unreadStatus.position = message.id;

        // if the message is sent by current user, no need to update unread status
        if (isMsgSentByMe(message)) {
            return;
        }

        compositeSubscription.add(
                updateReadStatus(unreadStatus).subscribe(
                        status -> logger.info("eraseUnreadStatus successfully"),
                        error -> logger.error("error when eraseUnreadStatus: ", error)));
    }

    @Override
    public ImmutableList<Message> getCachedMessages() {
        return ImmutableList.copyOf(cachedMessages);
    }

    final void updateUnreadStatusInternal(UnreadStatus status) {
        unreadStatus.count = status.count;
        unreadStatus.position = status.position;
        dispatchUnreadStatusEvent(unreadStatus);
    }

    @Override
    public String toString() {
        return String.format("[Type: %s, Id: %d, Name:%s]", getTargetType(), getTargetId(), getName());
    }

    @Override
    public Observable<Message> messageArrive() {
        return messageSubject;
    }

    @Override
    public Observable<Message> messageUpdate() {
        return messageUpdateSubject;
    }

    @Override
    public Observable<Message> starMessage(final Message msg) {
        final CommandType type = msg.isStarred ? CommandType.UnStarMessage : CommandType.StarMessage;
        ImmutableMap<String, Object> req = ImmutableMap.of(
                "target", getTargetId(),
                "target_type", getTypeInternal(),
                "msg_id", msg.id);
        return messageChannel.request(type, req, res-> {
                    msg.isStarred = CommandType.StarMessage.equals(type);
                    return msg;
                })
            .doOnNext(m -> updateStarInternal(m));
    }

    final void updateStarInternal(Message msg) {
        for (Message message : cachedMessages) {
            if (message.id.equals(msg.id)) {
                message.isStarred = msg.isStarred;
                break;
            }
        }
    }

    @Override
    public Observable<Message> highLightMessage(final Message msg) {
        final CommandType type = msg.isHighlight ? CommandType.UnhighlightMessage : CommandType.HighlightMessage;
        ImmutableMap<String, Object> req = ImmutableMap.of(
                "target", getTargetId(),
                "target_type", getTypeInternal(),
                "msg_id", msg.id);
        return messageChannel.request(type, req, res-> {
                    msg.isHighlight = CommandType.HighlightMessage.equals(type);
                    return msg;
                })
                .doOnNext(m -> updateHighlightInternal(m));
    }

    @Override
    public Observable<Message> deleteMessage(Message msg) {
        ImmutableMap<String, Object> req = ImmutableMap.of("msg_id", msg.id);
        return messageChannel.request(CommandType.DeleteMessage, req, res -> msg);
    }

    @Override
    public Observable<Message> forwardMessageToConversation(final Message msg, final Pinable conversation) {
        ImmutableMap<String, Object> req = ImmutableMap.of(
                "target", conversation.getTargetId(),
                "target_type", conversation.getTargetType(),
                "msg_id", msg.id);
        return messageChannel.request(CommandType.ForwardMessage, req, res -> msg);
    }

    final void updateHighlightInternal(Message msg) {
        for (Message message : cachedMessages) {
            if (message.id.equals(msg.id)) {
                message.isHighlight = msg.isHighlight;
                break;
            }
        }
    }

    @Override
    public void registerSendMessageListener(SendMessageCallback callback) {
        sendMessageCallbacks.add(callback);
    }

    @Override
    public void unregisterSendMessageListener(SendMessageCallback callback) {
        sendMessageCallbacks.remove(callback);
    }

    private void dispatchSendMessageResult(Message message) {
        for (SendMessageCallback callback : sendMessageCallbacks) {
            assert (callback != null);
            callback.onMessageSent(message);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        messageQueue.clear();
        compositeSubscription.clear();
        messageSubject.onCompleted();
        messageUpdateSubject.onCompleted();
        cachedMessages.clear();
    }

    @Override
    abstract public Observable<MessageRetrievalCallback> getMentions(long lastMsgId, int count);
}

package com.valnonix.slim.im.core;

import android.util.SparseArray;

import com.valnonix.slim.common.helpers.MessageRetrievalCallback;
import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.UnreadStatus;
import com.valnonix.slim.common.models.file.ParcelFile;
import com.valnonix.slim.common.models.file.ProgressCallback;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.mail.CommandType;
import com.valnonix.slim.common.models.mail.RecipientEntity;
import com.valnonix.slim.common.models.message.DraftMessage;
import com.valnonix.slim.common.models.message.MailMessage;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.core.models.MailEvent;
import com.valnonix.slim.im.core.protocol.Channel;
import com.valnonix.slim.mail.core.Mail;
import com.valnonix.slim.mail.core.MailThread;
import com.valnonix.slim.mail.core.Mailbox;
import com.valnonix.slim.mail.core.MailboxManager;
import com.valnonix.slim.mail.core.Recipient;
import com.valnonix.slim.mail.core.notifications.MailNotification;
import com.valnonix.slim.mail.core.notifications.MailNotificationItem;
import com.valnonix.slim.mail.core.notifications.ObjectNotification;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import rx.Observable;

/**
 * A mail thread of one folder seen as a Conversation. Everything is read from the mail engine.
 * Operations on single IM messages (comments, mentions, highlights, sending, forwarding) have no
 * mail counterpart: their queries give no messages and their commands fail.
 */
public class ThreadConversation extends SessionBase<ThreadConversation> implements Conversation {
    private static final MailRetrieval NO_MESSAGES = new MailRetrieval(ImmutableList.of(), false);

    private final int folderId;
    private final Channel<MailEvent> channel;
    private final UnreadStatus unreadStatus = new UnreadStatus();
    private final DraftMessage draftMessage = new DraftMessage();
    private volatile MailThread mailThread;

    /**
     * The owning MailboxSession or FolderSession is not kept: the thread reads everything from
     * the mail engine and the session's channel.
     */
    ThreadConversation(ConversationManager session, long folderId, MailThread mailThread, Channel<MailEvent> channel) {
        ImCore.Initializer.get().inject(this);
        this.folderId = (int) folderId;
        this.mailThread = mailThread;
        this.channel = channel;
        unreadStatus.target = mailThread.getClientId();
        unreadStatus.targetType = PinableTargetType.MailThread.value();
    }

    /**
     * Mails of this thread in its folder; 0 once they are all deleted or moved away.
     */
    int getMailCount() {
        return mailThread.getMailCount(folderId);
    }

    @Override
    protected Observable<ThreadConversation> createWakeupObservable() {
        // The mail engine is woken by the owning session; a thread has nothing of its own.
        return Observable.just(this);
    }

    @Override
    protected ImmutableMap<String, Object> createWakeupData() {
        return null;
    }

    @Override
    public long getTargetId() {
        return mailThread.getClientId();
    }

    @Override
    public PinableTargetType getTargetType() {
        return PinableTargetType.MailThread;
    }

    @Override
    public String getName() {
        return nameOf(mailThread.getRecipients(Recipient.Type.From));
    }

    @Override
    public String getSubject() {
        return mailThread.getSubject();
    }

    @Override
    public String getSortKey() {
        return getName();
    }

    @Override
    public long getUpdatedTime() {
        return mailThread.getLastMailDate();
    }

    @Override
    public boolean isPinned() {
        return mailThread.isStarred(folderId);
    }

    @Override
    public void markAsPinned(Boolean pinned) {
        mailThread.setStarred(pinned, folderId);
    }

    /**
     * count is the unread mails, totalCount all mails of the thread in this folder.
     */
    @Override
    public UnreadStatus getUnreadStatus() {
        unreadStatus.count = mailThread.getUnreadMailCount(folderId);
        unreadStatus.totalCount = mailThread.getMailCount(folderId);
        return unreadStatus;
    }

    @Override
    public void eraseUnreadStatus() {
        mailThread.setRead(true, folderId);
    }

    /**
     * Built on each call from the thread read again from its mailbox, because a MailThread's
     * fields are a snapshot: the sessions read this right after a new mail is announced.
     */
    @Override
    public Message getLastMessage() {
        MailThread thread = currentThread();
        MailMessage message = newMailMessage(thread.getRecipients(Recipient.Type.From));
        message.id = (long) thread.getLastMailId();
        message.createdTime = thread.getLastMailDate();
        message.subject = thread.getSubject();
        message.snippet = thread.getSnippet();
        message.folderId = folderId;
        message.isRead = thread.isRead(folderId);
        message.isDraft = thread.isDraft();
        message.hasAttachment = thread.getAttachmentCount(folderId) > 0;
        return message;
    }

    /**
     * Keeps the held thread when the mailbox or the thread is gone.
     */
    private MailThread currentThread() {
        Mailbox mailbox = MailboxManager.getInstance().getMailboxById(mailThread.getMailboxId());
        MailThread thread = mailbox != null ? mailbox.getThread(mailThread.getClientId()) : null;
        if (thread != null) {
            mailThread = thread;
        }
        return mailThread;
    }

    private MailMessage toMailMessage(Mail mail) {
        MailMessage message = newMailMessage(mail.getFromRecipients());
        message.id = (long) mail.getClientId();
        message.createdTime = mail.getRecieveDate();
        message.subject = mail.getSubject();
        message.folderId = mail.getFolderId();
        message.isRead = (mail.getFlags() & Mail.FLAG_MASK_SEEN) != 0;
        message.isDraft = mail.isDraft();
        message.hasAttachment = mail.hasAttachments();
        return message;
    }

    /**
     * The parts shared by the last message and the history: target and senders.
     */
    private MailMessage newMailMessage(List<Recipient> senders) {
        MailMessage message = new MailMessage();
        message.target = getTargetId();
        message.targetType = PinableTargetType.MailThread.value();
        message.name = nameOf(senders);
        if (senders != null) {
            for (Recipient sender : senders) {
                message.getRecipients().add(new RecipientEntity(sender.getEmail(), sender.getDisplayName()));
            }
        }
        return message;
    }

    /**
     * The first sender's display name, or its address when it has none.
     */
    private static String nameOf(List<Recipient> senders) {
        if (senders == null || senders.isEmpty()) {
            return null;
        }
        Recipient sender = senders.get(0);
        return Strings.isNullOrEmpty(sender.getDisplayName()) ? sender.getEmail() : sender.getDisplayName();
    }

    @Override
    public ImmutableList<Message> getCachedMessages() {
        return ImmutableList.of(getLastMessage());
    }

    /**
     * get_mails on the mail channel. Mail ids ascend, so a page is the count newest mails below
     * lastMsgId (below none when it is 0 or less).
     */
    @Override
    public Observable<MessageRetrievalCallback> getHistoryMessages(long lastMsgId, int count) {
        return channel.request(CommandType.GetMails, res -> {
            SparseArray<Mail> mails = mailThread.loadMails(folderId);
            int end = 0;
            while (end < mails.size() && (lastMsgId <= 0 || mails.keyAt(end) < lastMsgId)) {
                end++;
            }
            int start = Math.max(0, end - count);
            ImmutableList.Builder<Message> messages = ImmutableList.builder();
            for (int i = start; i < end; i++) {
                messages.add(toMailMessage(mails.valueAt(i)));
            }
            return new MailRetrieval(messages.build(), start > 0);
        });
    }

    /**
     * The thread's mails in this folder, oldest first, each read again after get_body on the mail
     * channel, which first downloads a body the engine does not hold yet.
     */
    public Observable<List<Mail>> getMails() {
        return channel.request(CommandType.GetMails, res -> mailThread.loadMails(folderId))
                .flatMap(mails -> {
                    ImmutableList.Builder<Integer> ids = ImmutableList.builder();
                    for (int i = 0; i < mails.size(); i++) {
                        ids.add(mails.keyAt(i));
                    }
                    return Observable.from(ids.build());
                })
                .concatMap(id -> channel.request(CommandType.GetBody, ImmutableMap.<String, Object>of("mail_id", id),
                        res -> res.mailbox.getMail(id)))
                .toList();
    }

    @Override
    public Observable<MessageRetrievalCallback> getCommentMessages(long messageId, long fromTime, int count) {
        return Observable.just(NO_MESSAGES);
    }

    @Override
    public Observable<MessageRetrievalCallback> getMentions(long fromTime, int count) {
        return Observable.just(NO_MESSAGES);
    }

    @Override
    public Observable<MessageRetrievalCallback> getHighlightMessages(long fromTime, int count) {
        return Observable.just(NO_MESSAGES);
    }

    @Override
    public Observable<MessageRetrievalCallback> getStarMessages(long fromTime, int count) {
        return Observable.just(NO_MESSAGES);
    }

    @Override
    public Observable<MessageRetrievalCallback> getFileMessages(long fromTime, int count) {
        return Observable.just(NO_MESSAGES);
    }

    @Override
    public Observable<Message> messageArrive() {
        return threadChanges(ObjectNotification.Mail_Add);
    }

    @Override
    public Observable<Message> messageUpdate() {
        return threadChanges(ObjectNotification.Mail_Update);
    }

    /**
     * The last message, each time a mail notification of this type names this thread in this
     * folder.
     */
    private Observable<Message> threadChanges(int type) {
        return channel.getEvent().filter(event -> {
            if (event.notification instanceof MailNotification && event.getType() == type) {
                for (MailNotificationItem item : ((MailNotification) event.notification).getItems()) {
                    if (item.getThreadId() == getTargetId() && item.getFolderId() == folderId) {
                        return true;
                    }
                }
            }
            return false;
        }).map(event -> getLastMessage());
    }

    /**
     * A mail thread has no IM profile.
     */
    @Override
    public ConversationProfile getProfile() {
        return null;
    }

    @Override
    public void saveDraft(String content) {
        draftMessage.content = content;
        draftMessage.createdTime = System.currentTimeMillis();
        draftMessage.targetType = PinableTargetType.MailThread.value();
    }

    @Override
    public DraftMessage loadDraft() {
        return draftMessage;
    }

    /**
     * Nothing is sent through a thread conversation (mail goes out through the compose screen),
     * so no send result is ever reported and listeners are not kept.
     */
    @Override
    public void registerSendMessageListener(SendMessageCallback callback) {
    }

    @Override
    public void unregisterSendMessageListener(SendMessageCallback callback) {
    }

    @Override
    public void sendTextMessage(String content) {
        throw unsupported("sendTextMessage");
    }

    @Override
    public void sendCommentMessage(long parentId, String content) {
        throw unsupported("sendCommentMessage");
    }

    @Override
    public void sendFileMessage(ParcelFile parcelFile) {
        throw unsupported("sendFileMessage");
    }

    @Override
    public Observable<ParcelFile> uploadFile(ParcelFile parcelFile, ProgressCallback callback) {
        return Observable.error(unsupported("uploadFile"));
    }

    @Override
    public Observable<Message> deleteMessage(Message message) {
        return Observable.error(unsupported("deleteMessage"));
    }

    @Override
    public Observable<Message> forwardMessageToConversation(Message message, Pinable pinable) {
        return Observable.error(unsupported("forwardMessageToConversation"));
    }

    @Override
    public Observable<Message> starMessage(Message message) {
        return Observable.error(unsupported("starMessage"));
    }

    @Override
    public Observable<Message> highLightMessage(Message message) {
        return Observable.error(unsupported("highLightMessage"));
    }

    private static UnsupportedOperationException unsupported(String operation) {
        return new UnsupportedOperationException(operation + " is not supported on ThreadConversation.");
    }

    private static final class MailRetrieval implements MessageRetrievalCallback {
        private final ImmutableList<Message> messages;
        private final boolean hasMore;

        MailRetrieval(ImmutableList<Message> messages, boolean hasMore) {
            this.messages = messages;
            this.hasMore = hasMore;
        }

        @Override
        public boolean hasMore() {
            return hasMore;
        }

        @Override
        public ImmutableList<Message> messages() {
            return messages;
        }
    }
}

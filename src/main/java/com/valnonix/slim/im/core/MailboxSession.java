/*
 * Connects a mail channel to the conversation interface. On wakeup it registers the mailbox's
 * folders, picks the folder whose type equals DEFAULT_FOLDER_TYPE as the default and syncs it. It
 * then requests that folder's thread infos, queues them and turns a first page into cached
 * conversations. Channel events are routed by type in handleNotification to folder and mail
 * handlers. These handlers update folderList, publish FolderStatus changes and push Event
 * notifications and active conversations through subjects. The default folder id, folder map,
 * thread queue and conversation cache are shared between wakeup, the handlers and the load
 * methods, and are emptied by clear and dispose.
 */
package com.valnonix.slim.im.core;

import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.UnreadStatus;
import com.valnonix.slim.common.models.im.ConversationInfo;
import com.valnonix.slim.common.models.im.ConversationLoadContext;
import com.valnonix.slim.common.models.im.Event;
import com.valnonix.slim.common.models.im.NotificationType;
import com.valnonix.slim.common.models.mail.CommandType;
import com.valnonix.slim.common.models.mail.MailboxProfile;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.core.models.FolderStatus;
import com.valnonix.slim.im.core.models.MailEvent;
import com.valnonix.slim.im.core.protocol.Channel;
import com.valnonix.slim.im.core.protocol.Host;
import com.valnonix.slim.mail.core.Folder;
import com.valnonix.slim.mail.core.MailThread;
import com.valnonix.slim.mail.core.MailThreadInfo;
import com.valnonix.slim.mail.core.Mailbox;
import com.valnonix.slim.mail.core.MailboxManager;
import com.valnonix.slim.mail.core.notifications.ItemNotification;
import com.valnonix.slim.mail.core.notifications.MailNotification;
import com.valnonix.slim.mail.core.notifications.MailNotificationItem;
import com.valnonix.slim.mail.core.notifications.ObjectNotification;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class MailboxSession extends SessionBase<MailboxSession> implements ConversationManager {
    /**
     * Compared with Folder.getType() to choose the default folder in wakeup and on folder add;
     * also sent as "folder_type" when history mails are requested.
     */
    private static final int DEFAULT_FOLDER_TYPE = 2;

    /**
     * Emits each list of conversations that became active; completed in dispose, so later
     * emissions reach no subscriber.
     */
    private final PublishSubject<List<Conversation>> conversationsActive = PublishSubject.create();
    private final PublishSubject<Event> messageSubject = PublishSubject.create();
    private final UnreadStatusManager unreadStatusManager = new UnreadStatusManager();
    private final ConversationLoadContext conversationLoadContext = new ConversationLoadContext();
    final Channel<MailEvent> channel;
    /**
     * Holds the channel event subscription and every pending conversation lookup, so dispose can
     * release them in one call.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();
    private final PublishSubject<FolderStatus> folderChangeSubject = PublishSubject.create();
    private final PublishSubject<ObjectNotification> errorSubject = PublishSubject.create();

    /**
     * Keyed by folder client id; whether a key is present is what lets
     * publishFolderChangeIfNecessary emit an add only once per folder.
     */
    private final Map<Integer, Folder> folderList = Maps.newHashMap();

    /**
     * Keyed by the decimal string of the thread client id, so thread 42 is stored under "42"; a
     * concurrent map so createConversation can use putIfAbsent.
     */
    private final ConcurrentMap<String, Conversation> cachedConversations = Maps.newConcurrentMap();

    /**
     * FIFO of thread infos not yet turned into conversations; filled once during wakeup and
     * drained a page at a time by loadLocalConversations.
     */
    final Queue<MailThreadInfo> localConversationIds = Queues.newArrayDeque();

    /**
     * Stays 0 until a folder with the default type is seen, so until then syncFolder(0) only acts
     * if some folder has client id 0.
     */
    int defaultFolderId = 0;

    @Inject
    protected DeviceSession deviceSession;

    @Inject
    protected Host host;

    MailboxSession(Channel<MailEvent> channel) {
        // Injection runs before the event subscription so deviceSession and host are set before
        // any handler or wakeup can use them.
        ImCore.Initializer.get().inject(this);
        this.channel = channel;
        compositeSubscription.add(this.channel.getEvent().subscribe(this::handleNotification));
    }

    @Override
    protected Observable<MailboxSession> createWakeupObservable() {
        return Observable.create(new Observable.OnSubscribe<MailboxSession>() {
            @Override
            public void call(final Subscriber<? super MailboxSession> subscriber) {
                // The last folder with the default type wins if several match; every folder is
                // registered whether or not it is the default.
                wakeup(channel, res -> {
                    List<Folder> folders = res.mailbox.getFolders(false);
                    for (Folder folder : folders) {
                        if (folder.getType() == DEFAULT_FOLDER_TYPE) {
                            defaultFolderId = folder.getClientId();
                        }
                        publishFolderChangeIfNecessary(folder);
                    }
                    // Has an effect only if the default folder was registered just above.
                    syncFolder(defaultFolderId);
                    return MailboxSession.this;
                })
                        .flatMap(mailSession -> channel.request(CommandType.GetThreads, res -> {
                            List<MailThreadInfo> convIds = res.mailbox.getThreadInfosByFolderId(defaultFolderId);
                            // With no local threads for the default folder, the folder is asked to
                            // retrieve 10 mails asynchronously and the queue is left empty.
                            if (convIds.size() == 0) {
                                Folder folder = res.mailbox.getFolder(defaultFolderId);
                                if (folder != null) {
                                    folder.asyncRetrieveMails(10, false);
                                }
                            } else {
                                localConversationIds.addAll(convIds);
                            }

                            // The returned page is dropped here, but its conversations land in
                            // cachedConversations and so become visible to getRecentConversations.
                            loadLocalConversations(res.mailbox);
                            return MailboxSession.this;
                        }))
                        .subscribe(v->{}, subscriber::onError,
                                () -> {
                                    subscriber.onNext(MailboxSession.this);
                                    subscriber.onCompleted();
                                });
            }
        });
    }

    /**
     * Polls up to pageSize infos; a shorter queue gives fewer, and threads the mailbox no longer
     * has are consumed but skipped, so a page can hold fewer than pageSize conversations.
     */
    final List<Conversation> loadLocalConversations(Mailbox mailbox) {
        List<Conversation> conversations = Lists.newArrayList();
        for (int i = 0; i < conversationLoadContext.pageSize; i++) {
            MailThreadInfo info = localConversationIds.poll();
            if (info != null) {
                Conversation conversation = createConversation(mailbox, info.getThreadId());
                if (conversation != null) {
                    conversations.add(conversation);
                }
            }
        }
        // Position is set from the whole cache, not the page: with 25 cached conversations it
        // becomes 24, and with an empty cache it becomes -1.
        conversationLoadContext.position = cachedConversations.size() - 1;
        return conversations;
    }

    @Override
    protected ImmutableMap<String, Object> createWakeupData() {
        // The data source id is set only when a default profile with a non-empty address resolves
        // to a mailbox; otherwise it keeps its previous value, and the wakeup data is null either
        // way.
        if (deviceSession.hasMailbox()) {
            MailboxProfile profile = deviceSession.getDefaultMailbox();
            if (profile != null && !Strings.isNullOrEmpty(profile.address)) {
                Mailbox mailbox = MailboxManager.getInstance().getMailboxByName(profile.address);
                if (mailbox != null) {
                    channel.setDataSourceId(mailbox.getClientId());
                }
            }
        }
        return null;
    }

    long getMailboxId() {
        return channel.getDataSourceId();
    }

    public boolean isMailServiceEnabled() {
        // A nonzero id means createWakeupData bound a mailbox; clear sets it back to 0.
        return channel.getDataSourceId() != 0;
    }

    @Override
    public void pushNotification(Event event) {
        // Subscribers of notificationArrive receive the event synchronously on the calling thread.
        messageSubject.onNext(event);
    }

    final void handleNotification(MailEvent notificationEvent) {
        // Mail_Add and Mail_Update share one handler; types not listed are ignored.
        switch (notificationEvent.getType()) {
            case ObjectNotification.Error:
                onError(notificationEvent);
                break;
            case ObjectNotification.Folder_Add:
                onAddFolders(notificationEvent);
                break;
            case ObjectNotification.Folder_Delete:
                onDeleteFolders(notificationEvent);
                break;
            case ObjectNotification.Folder_Update:
                onUpdateFolders(notificationEvent);
                break;
            case ObjectNotification.Mail_Add:
            case ObjectNotification.Mail_Update:
                onAddOrUpdateMails(notificationEvent);
                break;
            case ObjectNotification.Mail_Delete:
                onDeleteMails(notificationEvent);
                break;
            case ObjectNotification.MoveMail:
                onMoveMails(notificationEvent);
                break;
            default:
        }
    }

    private void onError(MailEvent notificationEvent) {
        errorSubject.onNext(notificationEvent.notification);
    }

    private void onAddFolders(MailEvent notificationEvent) {
        // Both a mailbox and an item notification are required; anything else is dropped silently.
        if(notificationEvent.mailbox != null && notificationEvent.notification instanceof ItemNotification) {
            ItemNotification itemNotification = (ItemNotification)notificationEvent.notification;
            for(int id : itemNotification.getItems()) {
                Folder folder = notificationEvent.mailbox.getFolder(id);
                if(folder != null) {
                    // A folder added later with the default type replaces the current default.
                    if(folder.getType() == DEFAULT_FOLDER_TYPE) {
                        defaultFolderId = folder.getClientId();
                    }
                    publishFolderChangeIfNecessary(folder);
                }
            }
            // Sync runs after every batch, even when the default folder did not change.
            syncFolder(defaultFolderId);
        }
    }

    final void publishFolderChangeIfNecessary(Folder folder) {
        if(folder == null) return;
        // Folders already known are ignored here; changes to them reach subscribers only through
        // onUpdateFolders.
        if(!folderList.containsKey(folder.getClientId())) {
            folderList.put(folder.getClientId(), folder);
            folderChangeSubject.onNext(FolderStatus.addFolder(folder));
        }
    }

    private void onUpdateFolders(MailEvent notificationEvent) {
        if(notificationEvent.mailbox != null && notificationEvent.notification instanceof ItemNotification) {
            ItemNotification itemNotification = (ItemNotification)notificationEvent.notification;
            for(int id : itemNotification.getItems()) {
                Folder folder = notificationEvent.mailbox.getFolder(id);
                if(folder != null) {
                    // Inserts as well as overwrites, so an update for an unknown folder adds it
                    // with an update status and no add status.
                    folderList.put(id, folder);
                    folderChangeSubject.onNext(FolderStatus.updateFolder(folder));
                }
            }
        }
    }

    private void onDeleteFolders(MailEvent notificationEvent) {
        if(notificationEvent.mailbox != null && notificationEvent.notification instanceof ItemNotification) {
            ItemNotification itemNotification = (ItemNotification)notificationEvent.notification;
            for(int id : itemNotification.getItems()) {
                // Removal is published for every id, whether or not the folder was known.
                folderList.remove(id);
                folderChangeSubject.onNext(FolderStatus.removeFolder(id));
            }
        }
    }

    private void onAddOrUpdateMails(MailEvent notificationEvent) {
        if(notificationEvent.mailbox != null && notificationEvent.notification instanceof MailNotification) {
            MailNotification mailNotification = (MailNotification)notificationEvent.notification;
            List<MailNotificationItem> items = mailNotification.getItems();
            //only when new mail arrive in inbox folder then push conversation active
            for(MailNotificationItem newMail : items) {
                // Only mail in the default folder activates a conversation; the lookup hits the
                // cache or requests the thread, and its subscription is added so dispose cancels
                // pending lookups.
                if(newMail.getFolderId() == defaultFolderId ) {
                    compositeSubscription.add(getConversation(newMail.getThreadId(), PinableTargetType.MailThread)
                    .filter(c -> c != null)
                    .subscribe(conversation -> onMessageArrive(notificationEvent, conversation),
                    error -> onErrorWhenGetConversation(error)));
                }
            }

        }
    }

    private void onDeleteMails(MailEvent notificationEvent) {
        if(notificationEvent.mailbox != null && notificationEvent.notification instanceof MailNotification) {
            MailNotification mailNotification = (MailNotification)notificationEvent.notification;

            List<MailNotificationItem> deletedMailItems = mailNotification.getItems();
            for (MailNotificationItem item : deletedMailItems) {
                // Each deleted item is checked, so a thread with several deleted mails may be
                // checked several times.
                publishThreadRemovedIfNecessary(item.getThreadId());
            }
        }
    }

    private void onMoveMails(MailEvent notificationEvent) {
        if(notificationEvent.mailbox != null && notificationEvent.notification instanceof MailNotification) {
            MailNotification mailNotification = (MailNotification)notificationEvent.notification;

            List<MailNotificationItem> movedMailItems = mailNotification.getItems();
            for (MailNotificationItem item : movedMailItems) {
                // A move within the same folder changes nothing visible.
                if (item.getFolderId() == item.getOriginalFolderId()) {
                    continue;
                }

                // Only moves out of the default folder can remove a thread; moves into it are not
                // handled here.
                if (defaultFolderId == item.getOriginalFolderId()) {
                    publishThreadRemovedIfNecessary(item.getThreadId());
                }
            }
        }
    }

    private void publishThreadRemovedIfNecessary(int threadId) {
        String clientId = String.valueOf(threadId);
        // Threads never turned into conversations produce no event.
        if (cachedConversations.containsKey(clientId)) {
            ThreadConversation conversation = (ThreadConversation)cachedConversations.get(clientId);
            // The thread counts as gone only once its mail count reaches zero; its conversation
            // stays in the cache.
            if (conversation.getMailCount() == 0) {
                logger.warn("mailThread deleted!!!");

                // Reported as a GroupLeft event targeting the thread id with the mail thread
                // target type.
                Event groupLeftNotification = new MailEvent();
                groupLeftNotification.target = threadId;
                groupLeftNotification.type = NotificationType.GroupLeft.value();
                groupLeftNotification.targetType = PinableTargetType.MailThread.value();
                pushNotification(groupLeftNotification);
            }
        }
    }


    private void onMessageArrive(Event notificationEvent, Conversation conversation) {
        // The incoming event is changed in place to point at the conversation and its last message
        // before being pushed.
        notificationEvent.target = conversation.getTargetId();
        notificationEvent.targetType = conversation.getTargetType().value();
        notificationEvent.message = conversation.getLastMessage();
        pushNotification(notificationEvent);
        onConversationActive(conversation);
    }

    final void onErrorWhenGetConversation(Throwable error) {
        logger.error("onErrorWhenGetConversation: ", error);
    }

    @Override
    public Observable<Event> notificationArrive() {
        return messageSubject;
    }

    @Override
    public Observable<UnreadStatus> unreadStatusChange() {
        return unreadStatusManager.unreadStatusChange();
    }

    @Override
    public Observable<List<Conversation>> getRecentConversations() {
        // Snapshot of cached conversations that have a last message; order follows map iteration,
        // not recency.
        return Observable.from(cachedConversations.values()).filter(conversation ->
                conversation.getLastMessage() != null
        ).toList();
    }

    /**
     * get more conversation when reaching end of visible list
     *
     * @return more conversation into visible list
     */
    @Override
    public Observable<List<Conversation>> loadMoreConversations() {
        // With queued infos, GetThreads builds the next page; otherwise GetHistoryMails is sent
        // with pageSize as max_count and an empty list is returned, so fetched history is not part
        // of this result.
        return localConversationIds.size() > 0 ?
                channel.request(CommandType.GetThreads, res -> loadLocalConversations(res.mailbox)) :
                channel.request(CommandType.GetHistoryMails, ImmutableMap.of("folder_type", DEFAULT_FOLDER_TYPE, "max_count", conversationLoadContext.pageSize),
                res -> Lists.newArrayListWithExpectedSize(1));
    }

    /**
     * Observe when conversation(s) in active state in visible list (screen)
     *
     * @return list of active conversations
     */
    @Override
    public Observable<List<Conversation>> conversationsActive() {
        return conversationsActive;
    }

    @Override
    public Observable<Conversation> getConversation(long targetId, PinableTargetType targetType) {
        Conversation conversation = cachedConversations.get(String.valueOf(targetId));
        // On a cache miss the thread is requested; the long id is narrowed to int for the mailbox
        // lookup.
        return conversation != null ? Observable.just(conversation) : channel.request(CommandType.GetThread, res -> createConversation(res.mailbox, (int) targetId));
    }

    @Override
    public Observable<Conversation> getConversation(ConversationInfo profile) {
        // Same cache-then-request lookup, keyed by the profile's id.
        Conversation conversation = getConversation(profile.profile.id);
        return  conversation == null ?
                channel.request(CommandType.GetThread, res -> createConversation(res.mailbox, (int) profile.profile.id)):
                Observable.just(conversation);
    }

    private Conversation getConversation(long targetId) {
        String cacheKey = String.valueOf(targetId);
        // Returns null both for a missing key and for the cache after clear.
        return cachedConversations.containsKey(cacheKey) ? cachedConversations.get(cacheKey) : null;
    }

    /**
     * Returns null when the mailbox does not have the thread; the cache key comes from the
     * thread's client id, not from the passed id.
     */
    Conversation createConversation(Mailbox mailbox, int mailThreadId) {
        Conversation conversation = null;
        MailThread mailThread = mailbox.getThread(mailThreadId);
        if (mailThread != null) {
            String cacheKey = String.valueOf(mailThread.getClientId());
            conversation = cachedConversations.get(cacheKey);
            if (conversation == null) {
                // The conversation is bound to the default folder id current at creation time.
                conversation = new ThreadConversation(this, defaultFolderId, mailThread, channel);
                // An existing entry is kept and returned, so callers share the cached instance.
                Conversation existing = cachedConversations.putIfAbsent(cacheKey, conversation);
                if (existing != null) {
                    conversation = existing;
                }
            }
        }
        return conversation;
    }

    public Observable<FolderStatus> folderChange() {
        return folderChangeSubject;
    }

    public List<Folder> getFolders() {
        return ImmutableList.copyOf(folderList.values());
    }

    private void onConversationActive(Conversation... conversations) {
        // Position is recomputed only while it is exactly 0; after loadLocalConversations sets it,
        // including to -1, it is left alone here.
        if (conversationLoadContext.position == 0L) {
            conversationLoadContext.position = cachedConversations.size() - 1;
        }
        activeConversations(Lists.newArrayList(conversations));
    }

    private void activeConversations(List<Conversation> conversations) {
        conversationsActive.onNext(conversations);
    }

    /**
     * Observe error notifications from the mail channel
     *
     * @return error notifications
     */
    public Observable<ObjectNotification> errorNotification() {
        return errorSubject;
    }

    @Override
    public void close() {
        // Only the channel is closed beyond the base close; subjects and caches remain.
        super.close();
        channel.close();
    }

    /**
     * Unbinds the mailbox, so isMailServiceEnabled turns false, and drops cached state; subjects,
     * subscriptions and defaultFolderId are kept.
     */
    void clear() {
        channel.close();
        channel.setDataSourceId(0);
        cachedConversations.clear();
        localConversationIds.clear();
        folderList.clear();
    }

    @Override
    public void dispose() {
        super.dispose();
        // Channel subscriptions are released first so no handler emits into the subjects completed
        // next.
        compositeSubscription.clear();
        conversationsActive.onCompleted();
        messageSubject.onCompleted();
        host.disposeChannel(channel.getChannelId());
        cachedConversations.clear();
        localConversationIds.clear();
    }

    final void syncFolder(int folderId) {
        // A no-op when the folder has not been registered.
        if (folderList.containsKey(folderId)) {
            folderList.get(folderId).sync();
        }
    }

}

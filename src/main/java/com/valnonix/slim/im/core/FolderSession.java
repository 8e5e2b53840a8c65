/*
 * Keeps the conversations, one per mail thread, of a single mailbox folder, and turns mail events
 * from a channel into conversation updates. The constructor subscribes to the channel. Each add,
 * update, delete or move event for this folder either publishes the thread's conversation as
 * active or, when a cached thread has no mails left, publishes a GroupLeft event. Conversations
 * are created from the mailbox's threads and cached, and they are paged in from a queue of local
 * thread infos that wakeup and the first load fill. folderContext holds the folder id and the
 * paging position that all these paths share, while changeFolder, clear and dispose empty the
 * cache and the queue.
 */
package com.valnonix.slim.im.core;

import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.UnreadStatus;
import com.valnonix.slim.common.models.im.ConversationInfo;
import com.valnonix.slim.common.models.im.Event;
import com.valnonix.slim.common.models.im.NotificationType;
import com.valnonix.slim.common.models.mail.CommandType;
import com.valnonix.slim.common.models.mail.MailboxProfile;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.core.models.FolderContext;
import com.valnonix.slim.im.core.models.MailEvent;
import com.valnonix.slim.im.core.protocol.Channel;
import com.valnonix.slim.im.core.protocol.Host;
import com.valnonix.slim.mail.core.Folder;
import com.valnonix.slim.mail.core.MailThread;
import com.valnonix.slim.mail.core.MailThreadInfo;
import com.valnonix.slim.mail.core.Mailbox;
import com.valnonix.slim.mail.core.MailboxManager;
import com.valnonix.slim.mail.core.notifications.MailNotification;
import com.valnonix.slim.mail.core.notifications.MailNotificationItem;
import com.valnonix.slim.mail.core.notifications.ObjectNotification;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * 单个邮箱文件夹中的邮件
 */
public class FolderSession extends SessionBase<FolderSession> implements ConversationManager {
    @Inject
    protected DeviceSession deviceSession;
    @Inject
    protected Host host;

    /**
     * Emits each batch of conversations that became active, as a list; a PublishSubject only
     * delivers to subscribers present at emission, and this one completes in dispose.
     */
    private final PublishSubject<List<Conversation>> conversationsActive = PublishSubject.create();
    /**
     * Carries events pushed through pushNotification, such as thread removals, to
     * notificationArrive subscribers.
     */
    private final PublishSubject<Event> messageSubject = PublishSubject.create();
    /**
     * Holds the subscription to channel events so that dispose can stop event handling.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();
    private final Channel<MailEvent> channel;

    private final FolderContext folderContext = new FolderContext();

    /**
     * Conversations keyed by the decimal string of the thread's client id; it is a concurrent map
     * so that putIfAbsent in createConversation keeps one instance per key.
     */
    private final ConcurrentMap<String, Conversation> cachedConversations = Maps.newConcurrentMap();

    /**
     * Thread infos not yet turned into conversations, consumed a page at a time by
     * loadLocalConversations; as an ArrayDeque it is not synchronized.
     */
    private final Queue<MailThreadInfo> localConversationIds = Queues.newArrayDeque();

    FolderSession(Channel<MailEvent> channel) {
        ImCore.Initializer.get().inject(this);
        this.channel = channel;

        // Every event the channel emits goes through handleNotification until dispose clears this
        // subscription.
        compositeSubscription.add(channel.getEvent().subscribe(new Action1<MailEvent>() {
            @Override
            public void call(MailEvent notification) {
                handleNotification(notification);
            }
        }));
    }

    /**
     * Only delete, add, update and move types are handled; any other type is ignored.
     */
    final void handleNotification(MailEvent mailEvent) {
        switch (mailEvent.getType()) {
            case ObjectNotification.Mail_Delete: {
                onDeleteMails(mailEvent);
                break;
            }
            case ObjectNotification.Mail_Add:
            case ObjectNotification.Mail_Update: {
                onAddOrUpdateMails(mailEvent);
                break;
            }
            case ObjectNotification.MoveMail: {
                onMoveMails(mailEvent);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * 新增邮件有2种情况。
     * 1。没有会话中则新建，然后激活
     * 2。如果存在则激活
     *
     * @param mailEvent 邮件事件
     */
    private void onAddOrUpdateMails(MailEvent mailEvent) {
        // Events without a mailbox, or whose notification is not a MailNotification, are ignored,
        // as are items belonging to other folders.
        if (mailEvent.mailbox != null &&
                mailEvent.notification instanceof MailNotification) {
            final MailNotification mailNotification = (MailNotification) mailEvent.notification;
            final List<MailNotificationItem> items = mailNotification.getItems();
            for (MailNotificationItem item : items) {
                // 对属于这个文件夹的邮件进行处理
                if (item.getFolderId() == folderContext.folderId) {
                    // The conversation comes from the cache or else from a GetThread request;
                    // nulls are filtered out because createConversation yields null when the
                    // mailbox has no such thread.
                    getConversation(item.getThreadId(), PinableTargetType.MailThread)
                            .filter(new Func1<Conversation, Boolean>() {
                                @Override
                                public Boolean call(Conversation conversation) {
                                    return conversation != null;
                                }
                            })
                            .subscribe(new Action1<Conversation>() {
                                @Override
                                public void call(Conversation conversation) {
                                    // Each found conversation is published on its own, as a
                                    // one-element list.
                                    onConversationActive(conversation);
                                }
                            });

                }
            }
        }
    }

    private void onDeleteMails(MailEvent mailEvent) {
        if (mailEvent.mailbox != null &&
                mailEvent.notification instanceof MailNotification) {
            final MailNotification mailNotification = (MailNotification) mailEvent.notification;
            final List<MailNotificationItem> deletedMailItems = mailNotification.getItems();
            for (MailNotificationItem mailItem : deletedMailItems) {
                if (mailItem.getFolderId() == folderContext.folderId) {
                    // Only this folder's threads matter, and a thread is reported removed only if
                    // its cached conversation has no mails left.
                    publishThreadRemovedIfNecessary(mailItem.getThreadId());
                }
            }
        }
    }

    private void onMoveMails(MailEvent mailEvent) {
        if (mailEvent.mailbox != null &&
                mailEvent.notification instanceof MailNotification) {
            final MailNotification mailNotification = (MailNotification) mailEvent.notification;
            final List<MailNotificationItem> mailItems = mailNotification.getItems();
            for (MailNotificationItem item : mailItems) {
                // 如果是移动的邮件，则找到原来的文件夹删除邮件
                if (item.getFolderId() != item.getOriginalFolderId() &&
                        folderContext.folderId == item.getOriginalFolderId()) {
                    publishThreadRemovedIfNecessary(item.getThreadId());
                }
            }
        }
    }

    private void publishThreadRemovedIfNecessary(int threadId) {
        String key = String.valueOf(threadId);
        // 找到对应邮件线程进行检查
        if (cachedConversations.containsKey(key)) {
            ThreadConversation conversation = (ThreadConversation) cachedConversations.get(key);
            if (conversation.getMailCount() == 0) {
                logger.warn("mailThread deleted!!!");
                // 邮件被删除了
                MailEvent event = new MailEvent();
                event.target = threadId;
                event.type = NotificationType.GroupLeft.value();
                event.targetType = PinableTargetType.MailThread.value();
                pushNotification(event);
            }
        }
    }

    @Override
    public void pushNotification(Event event) {
        messageSubject.onNext(event);
    }

    @Override
    public Observable<Event> notificationArrive() {
        return messageSubject;
    }

    @Override
    public Observable<UnreadStatus> unreadStatusChange() {
        // No unread status is tracked for folders; the observable completes without emitting.
        return Observable.empty();
    }

    @Override
    public Observable<List<Conversation>> getRecentConversations() {
        // Takes a snapshot of the cache, leaves out conversations without a last message, and
        // emits the rest as one list sorted by TeamSessionProxy.sortConversationFunc.
        return Observable.from(cachedConversations.values()).filter(new Func1<Conversation, Boolean>() {
            @Override
            public Boolean call(Conversation conversation) {
                return conversation.getLastMessage() != null;
            }
        }).toList().map(TeamSessionProxy.sortConversationFunc);
    }

    @Override
    public Observable<List<Conversation>> loadMoreConversations() {
        Observable<List<Conversation>> recentConversations;
        // position stays 0 until a local page has added conversations, since each read sets it to
        // the cache size, so this test separates the first load from later pages.
        if (folderContext.position != 0) {
            // 需要通过请求载入跟多邮件
            if (localConversationIds.size() > 0) {
                // read local thread
                recentConversations = channel.request(CommandType.GetThreads, new Func1<MailEvent, List<Conversation>>() {
                    @Override
                    public List<Conversation> call(MailEvent res) {
                        return loadLocalConversations(res.mailbox);
                    }
                });
            } else {
                // sync folder threads with server
                recentConversations = channel.request(CommandType.GetHistoryMails,
                        ImmutableMap.of("folder_id", folderContext.folderId, "max_count", folderContext.pageSize),
                        new Func1<MailEvent, List<Conversation>>() {
                            @Override
                            public List<Conversation> call(MailEvent res) {
                                return Lists.newArrayListWithExpectedSize(1);
                            }
                        });
            }
        } else {
            // first load read local, then sync with server
            recentConversations = channel.request(CommandType.GetThreads, new Func1<MailEvent, List<Conversation>>() {
                @Override
                public List<Conversation> call(MailEvent res) {
                    // On the first load the folder's thread infos are queued and the first page is
                    // read; if the folder is missing or has no threads, an empty list is returned
                    // and position stays 0, so the next call takes this branch again.
                    Folder folder = res.mailbox.getFolder(folderContext.folderId);
                    List<Conversation> list;
                    if (folder != null && folder.getThreadInfos().size() > 0) {
                        // 邮件线程已经读取到本地了
                        localConversationIds.addAll(folder.getThreadInfos());
                        list = loadLocalConversations(res.mailbox);
                    } else {
                        // 等待服务端同步数据
                        list = Lists.newArrayListWithCapacity(1);
                    }
                    return list;
                }
            });
        }
        // Every branch's list is sorted the same way as in getRecentConversations.
        return recentConversations.map(TeamSessionProxy.sortConversationFunc);
    }

    private List<Conversation> loadLocalConversations(Mailbox mailbox) {
        List<Conversation> conversations = Lists.newArrayList();
        // 从本地读取邮件
        for (int i = 0; i < folderContext.pageSize; i++) {
            MailThreadInfo info = localConversationIds.poll();
            if (info != null) {
                Conversation conversation = createConversation(mailbox, info.getThreadId());
                if (conversation != null) conversations.add(conversation);
            }
        }
        // 调整读取位置
        folderContext.position = cachedConversations.size();

        return conversations;
    }

    @Override
    public Observable<List<Conversation>> conversationsActive() {
        return conversationsActive;
    }

    @Override
    public Observable<Conversation> getConversation(final long targetId, PinableTargetType targetType) {
        // TODO targetType 暂时不考虑不是邮件的情况
        Conversation cachedConversation = cachedConversations.get(String.valueOf(targetId));
        // On a cache miss the channel is asked for the thread, and the value emitted is null when
        // the mailbox has no thread with that id.
        return cachedConversation != null ? Observable.just(cachedConversation) :
                channel.request(CommandType.GetThread, new Func1<MailEvent, Conversation>() {
                    @Override
                    public Conversation call(MailEvent res) {
                        return createConversation(res.mailbox, (int) targetId);
                    }
                });
    }

    @Override
    public Observable<Conversation> getConversation(final ConversationInfo info) {
        // Same lookup as above, keyed by the info's profile id, which is narrowed to int for the
        // thread request.
        final Conversation conversation = getConversation(info.profile.id);
        return conversation == null ? channel.request(CommandType.GetThread, new Func1<MailEvent, Conversation>() {
            @Override
            public Conversation call(MailEvent res) {
                return createConversation(res.mailbox, (int) info.profile.id);
            }
        }) : Observable.just(conversation);
    }

    private Conversation getConversation(long id) {
        String idString = String.valueOf(id);
        // Returns null when the id is not cached.
        return cachedConversations.containsKey(idString) ? cachedConversations.get(idString) : null;
    }

    Conversation createConversation(Mailbox mailbox, int threadId) {
        Conversation conversation = null;
        MailThread mailThread = mailbox.getThread(threadId);

        if (mailThread != null) {
            String idString = String.valueOf(mailThread.getClientId());

            conversation = new ThreadConversation(this,
                    folderContext.folderId, mailThread, channel);
            // putIfAbsent keeps the first conversation stored for a key, so repeated or concurrent
            // creation returns that instance and the new one is discarded.
            Conversation existing = cachedConversations.putIfAbsent(idString, conversation);
            if (existing != null) conversation = existing;
        }

        return conversation;
    }

    /**
     * 切换会话文件夹， 会丢弃前一个文件夹的数据
     */
    public void changeFolder(long folderId) {
        // Calling with the current folder id keeps all state; a new id, narrowed to int, sends the
        // next loadMoreConversations call back to its first-load branch and drops the cached
        // conversations and queued infos.
        if (folderId != folderContext.folderId) {
            folderContext.position = 0;
            folderContext.folderId = (int) folderId;

            cachedConversations.clear();
            localConversationIds.clear();

            close();
        }
    }

    @Override
    protected ImmutableMap<String, Object> createWakeupData() {
        MailboxProfile profile = deviceSession.getDefaultMailbox();
        // Only the default mailbox is used; the channel is pointed at it by client id when
        // MailboxManager knows it, and is left unchanged otherwise.
        if (profile != null && !Strings.isNullOrEmpty(profile.address)) {
            // TODO. 如何处理mailbox过多的情况
            Mailbox mailbox = MailboxManager.getInstance().getMailboxByName(profile.address);

            if (mailbox != null) {
                channel.setDataSourceId(mailbox.getClientId());
            }
        }
        // Always returns null; the work done here is the channel binding above.
        return null;
    }

    @Override
    protected Observable<FolderSession> createWakeupObservable() {
        return wakeup(channel, new Func1<MailEvent, FolderSession>() {
            @Override
            public FolderSession call(MailEvent res) {
                // On wakeup the folder is synced; with no local threads, 20 mails are requested
                // from the server, otherwise the local thread infos are queued and the first page
                // is read from them.
                Folder folder = res.mailbox.getFolder(folderContext.folderId);
                if (folder != null) {
                    folder.sync();
                    List<MailThreadInfo> convIds = res.mailbox.getThreadInfosByFolderId(folderContext.folderId);
                    if (convIds.size() == 0) {
                        folder.asyncRetrieveMails(20, false);
                    } else {
                        localConversationIds.addAll(convIds);
                    }
                    // 预先读取缓存的内容
                    loadLocalConversations(res.mailbox);
                }
                // The session itself is the wakeup result, and it is returned even when the folder
                // is not found.
                return FolderSession.this;
            }
        });
    }

    private void onConversationActive(Conversation... conversation) {
        // Wraps the varargs in a list so that each batch is a single emission on
        // conversationsActive.
        activeConversations(Lists.newArrayList(conversation));
    }

    private void activeConversations(List<Conversation> conversations) {
        conversationsActive.onNext(conversations);
    }

    @Override
    public void close() {
        // Only defers to SessionBase; unlike clear and dispose, it leaves the cache and the queue
        // as they are.
        super.close();
    }

    void clear() {
        // Closes the channel and sets its data source id to 0, then empties the cache and queue;
        // the folder id and position in folderContext are not reset.
        channel.close();
        channel.setDataSourceId(0);
        cachedConversations.clear();
        localConversationIds.clear();
    }

    @Override
    public void dispose() {
        // The base session is disposed first, then channel events stop, subscribers of both
        // subjects receive onCompleted, the caches are emptied, and finally the host releases the
        // channel by its id.
        super.dispose();
        compositeSubscription.clear();
        conversationsActive.onCompleted();
        messageSubject.onCompleted();
        // 清理缓存的内容
        cachedConversations.clear();
        localConversationIds.clear();

        host.disposeChannel(channel.getChannelId());
    }
}

/*
 * Turns one mail account into an event channel. The constructor registers the object with the
 * shared SyncService for mail, folder and body notifications. Each notification is wrapped with
 * the current mailbox in a MailEvent and pushed to a PublishSubject, which subscribers obtain from
 * getEvent. Requests are dispatched by command string: most hand a MailEvent for the mailbox to
 * the caller's callback on an IO scheduler, while snippet, body and history requests start an
 * asynchronous fetch and wait on the subject for the notification whose identifier matches.
 */
package com.valnonix.slim.im.core.protocol;

import com.valnonix.slim.common.models.Valuable;
import com.valnonix.slim.common.models.mail.CommandType;
import com.valnonix.slim.im.core.models.MailEvent;
import com.valnonix.slim.mail.core.Folder;
import com.valnonix.slim.mail.core.Mail;
import com.valnonix.slim.mail.core.Mailbox;
import com.valnonix.slim.mail.core.MailboxManager;
import com.valnonix.slim.mail.core.SyncService;
import com.valnonix.slim.mail.core.listeners.RetrieveBodyNotificationListener;
import com.valnonix.slim.mail.core.listeners.SyncFolderNotificationListener;
import com.valnonix.slim.mail.core.listeners.SyncMailNotificationListener;
import com.valnonix.slim.mail.core.notifications.ObjectNotification;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class MailChannel implements Channel<MailEvent>,
        SyncMailNotificationListener, SyncFolderNotificationListener, RetrieveBodyNotificationListener {

    private static final int POLL_INTERVAL_IN_SECONDS = 120; // 2 minutes
    /**
     * Passed, together with POLL_INTERVAL_IN_SECONDS and a true flag, to Mailbox.startWithArgs
     * when the channel is opened.
     */
    private static final int INITIAL_SYNC_COUNT = 20;

    private final long appId;
    private final Scheduler requestScheduler;
    private final String aliasName;
    /**
     * A random UUID created per instance, so two channels on the same data source still have
     * distinct ids.
     */
    private final String channelId;

    /**
     * Not final: a value above zero selects a mailbox in getMailbox, zero also clears the cached
     * mailbox, and a negative value leaves whatever mailbox is cached in place.
     */
    private long dataSourceId;

    /**
     * A PublishSubject delivers only events emitted after a subscription, which is why the fetch
     * methods connect a replay of it before starting their request.
     */
    final PublishSubject<MailEvent> notificationSubject = PublishSubject.create();

    static final Logger logger = LoggerFactory.getLogger("MailChannel");

    /**
     * Cache filled by getMailbox; the notification handlers read it directly and drop
     * notifications while it is still null, i.e. until open, close or a request has resolved it.
     */
    Mailbox mailbox;

    public MailChannel(long appId, long dataSourceId, String aliasName) {
        this.appId = appId;
        this.dataSourceId = dataSourceId;
        this.aliasName = aliasName;
        this.channelId = UUID.randomUUID().toString();

        this.requestScheduler = Schedulers.io();

        // Listeners are registered on construction, so notifications may arrive at once, but they
        // are ignored until the mailbox has been resolved.
        SyncService syncService = SyncService.getInstance();
        syncService.registerMailNotificationListener(this);
        syncService.registerFolderNotificationListener(this);
        syncService.registerBodyNotificationListener(this);
    }

    @Override
    public long getAppId() {
        return appId;
    }

    @Override
    public long getDataSourceId() {
        return dataSourceId;
    }

    @Override
    public void setDataSourceId(long sourceId) {
        this.dataSourceId = sourceId;
        // Zero detaches the channel: dropping the cached mailbox makes getMailbox return null, so
        // requests yield empty observables and notifications are ignored.
        if (sourceId == 0) {
            mailbox = null;
        }
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    @Override
    public String getName() {
        return aliasName;
    }

    @Override
    public Observable<MailEvent> getEvent() {
        return notificationSubject;
    }

    @Override
    public boolean isAlive() {
        return false;
    }

    @Override
    public void sendAck() {

    }

    @Override
    public void dispose() {
        // Subscribers from getEvent receive onCompleted here; handlers that fire after this point
        // push onto an already completed subject.
        notificationSubject.onCompleted();
        close();


        SyncService syncService = SyncService.getInstance();
        syncService.unregisterMailNotificationListener(this);
        syncService.unregisterFolderNotificationListener(this);
        syncService.unregisterBodyNotificationListener(this);
    }

    /**
     * With a positive id the mailbox is looked up again on every call and the cache is
     * overwritten; otherwise the cached value (possibly null) is returned unchanged.
     */
    private Mailbox getMailbox() {
        if (dataSourceId > 0) {
            mailbox = MailboxManager.getInstance().getMailboxById((int) dataSourceId);
        }
        return mailbox;
    }

    @Override
    public void open() {
        Mailbox mailbox = getMailbox();
        if (mailbox != null) {
            logger.info("Mailbox '{}' start", mailbox.getMailbox());
            mailbox.startWithArgs(true, POLL_INTERVAL_IN_SECONDS, INITIAL_SYNC_COUNT);
        }
    }

    @Override
    public void close() {
        Mailbox mailbox = getMailbox();
        if (mailbox != null) {
            logger.info("Mailbox '{}' stop", mailbox.getMailbox());
            mailbox.stop();
        }
    }

    @Override
    public <R> Observable<R> request(Valuable type, Func1<? super MailEvent, ? extends R> callback) {
        // Passes null data, which is enough for commands that ignore data; GetSnippet, GetBody and
        // GetHistoryMails read keys from the map and need the three-argument form.
        return request(type, null, callback);
    }

    @Override
    public <R> Observable<R> request(Valuable type, Map<String, Object> data, Func1<? super MailEvent, ? extends R> callback) {
        return request(type.value(), data, callback);
    }

    @Override
    public <R> Observable<R> request(String rawType, Map<String, Object> data, Func1<? super MailEvent, ? extends R> callback) {
        // With no mailbox, or with an unknown command string, the result is Observable.empty(), so
        // the callback never runs and subscribers see only completion.
        Observable<R> observable;
        Mailbox mailbox = getMailbox();
        if (mailbox == null) {
            observable = Observable.empty();
        } else if (rawType.equals(CommandType.GetThreads.value())) {
            // Emits a single MailEvent holding only the mailbox; reading threads, mails or folder
            // types is left to the callback, which runs on the IO scheduler after subscription.
            observable = Observable.just(new MailEvent(mailbox))
                    .subscribeOn(requestScheduler)
                    .map(callback);
        } else if (rawType.equals(CommandType.GetThread.value())) {
            observable = Observable.just(new MailEvent(mailbox))
                    .subscribeOn(requestScheduler)
                    .map(callback);
        } else if (rawType.equals(CommandType.GetHistoryMails.value())) {
            observable = MailChannel.this.getHistoryMails(data)
                    .subscribeOn(requestScheduler)
                    .map(callback);
        } else if (rawType.equals(CommandType.GetMails.value())) {
            observable = Observable.just(new MailEvent(mailbox))
                    .subscribeOn(requestScheduler)
                    .map(callback);
        } else if (rawType.equals(CommandType.GetSnippet.value())) {
            observable = MailChannel.this.getMailSnippet(data)
                    .subscribeOn(requestScheduler)
                    .map(callback);
        } else if (rawType.equals(CommandType.GetBody.value())) {
            observable = MailChannel.this.getMailHtmlBody(data)
                    .subscribeOn(requestScheduler)
                    .map(callback);
        } else if (rawType.equals(CommandType.GetFolderType.value())) {
            observable = Observable.just(new MailEvent(mailbox))
                    .subscribeOn(requestScheduler)
                    .map(callback);
        } else if (rawType.equals(CommandType.Wakeup.value())) {
            // The mailbox is started immediately on the calling thread, before anyone subscribes;
            // the returned observable then behaves like the plain commands above.
            open();
            observable = Observable.just(new MailEvent(mailbox))
                    .subscribeOn(requestScheduler)
                    .map(callback);
        } else {
            observable = Observable.empty();
        }
        return observable;
    }

    private Observable<MailEvent> getMailSnippet(Map<String, Object> data) {
        return getMailBody(Mail.BodyType.Snippet, data);
    }

    private Observable<MailEvent> getMailHtmlBody(Map<String, Object> data) {
        return getMailBody(Mail.BodyType.HTML, data);
    }

    /**
     * Lazy: nothing is read until subscription, and mail_id must be stored as an Integer for the
     * cast to succeed. A size of -1 starts an asynchronous retrieval; any other size is treated as
     * already available, and a single MailEvent is emitted at once.
     */
    private Observable<MailEvent> getMailBody(final Mail.BodyType bodyType, final Map<String, Object> data) {
        return Observable.create(new Observable.OnSubscribe<MailEvent>() {
            @Override
            public void call(Subscriber<? super MailEvent> subscriber) {
                int mailId = (int) data.get("mail_id");
                Mail mail = mailbox.getMail(mailId);
                int size;
                if (bodyType == Mail.BodyType.Snippet) {
                    size = mail.getSnippetSize();
                } else {
                    size = mail.getBodySize();
                }
                if (size != -1) {
                    subscriber.onNext(new MailEvent(mailbox));
                    subscriber.onCompleted();
                    return;
                }
                // The replay is connected before asyncRetrieveBody runs, so a notification fired
                // before the filter below subscribes is still buffered. Adding the connection to
                // the subscriber stops the buffering if the caller unsubscribes early.
                ConnectableObservable<MailEvent> pending = notificationSubject.replay();
                final Subscription connection = pending.connect();
                subscriber.add(connection);
                // The returned identifier is the key matched against notification.getIdentifier()
                // to pick out this retrieval's completion among all channel events.
                int identifier = mail.asyncRetrieveBody(bodyType.ordinal());
                logger.info("[{}] fetch body for mail '{}'", identifier, mail.getClientId());
                subscriber.add(pending
                        .filter(evt -> evt.notification != null && evt.notification.getIdentifier() == identifier)
                        .take(1)
                        .subscribe(evt -> {
                            // After the first match the replay connection is released, so the
                            // subject's later events are no longer buffered for this request.
                            connection.unsubscribe();
                            subscriber.onNext(evt);
                            subscriber.onCompleted();
                            logger.info("[{}] fetch body for mail '{}' completed!", identifier, mail.getClientId());
                        }));
            }
        });
    }

    /**
     * Lazy like getMailBody. folder_id wins when both keys are present; otherwise folder_type is
     * mapped to an id through the mailbox. For example, {folder_type: t, max_count: 50} queries
     * the folder id for t and asks that folder for up to 50 older mails.
     */
    private Observable<MailEvent> getHistoryMails(Map<String, Object> data) {
        return Observable.create(new Observable.OnSubscribe<MailEvent>() {
            @Override
            public void call(Subscriber<? super MailEvent> subscriber) {
                int folderId;
                if (data.containsKey("folder_id")) {
                    folderId = (int) data.get("folder_id");
                } else if (data.containsKey("folder_type")) {
                    int folderType = (int) data.get("folder_type");
                    folderId = mailbox.queryFolderId(folderType);
                } else {
                    return;
                }

                int maxCount = (int) data.get("max_count");

                Folder folder = mailbox.getFolder(folderId);
                // Same ordering as the body fetch: the replay is connected before the retrieval
                // starts, so an early completion notification is not lost.
                ConnectableObservable<MailEvent> pending = notificationSubject.replay();
                final Subscription connection = pending.connect();
                subscriber.add(connection);
                int identifier = folder.asyncRetrieveMails(maxCount, true);
                logger.info("[{}] fetch old mail for folder '{}', maxCount: {}", identifier, folder.getName(), maxCount);
                subscriber.add(pending
                        .filter(evt -> evt.notification != null && evt.notification.getIdentifier() == identifier)
                        .take(1)
                        .subscribe(evt -> {
                            connection.unsubscribe();
                            subscriber.onNext(evt);
                            subscriber.onCompleted();
                            logger.info("[{}] fetch old mail for folder '{}' completed!", identifier, folder.getName());
                        }));
            }
        });
    }

    @Override
    public void handleSyncFolderNotification(ObjectNotification notification) {
        // Runs on whatever thread SyncService uses for callbacks, so subscribers of getEvent and
        // pending fetch filters are invoked on that thread.
        if (mailbox != null) {
            logger.info("handleSyncFolderNotification, type: {}, commandType: {}", notification.getType(), notification.getCommandType());
            notificationSubject.onNext(new MailEvent(mailbox, notification));
        }
    }

    @Override
    public void handleSyncMailNotification(ObjectNotification notification) {
        if (mailbox != null) {
            logger.info("handleSyncMailNotification, type: {}, commandType: {}", notification.getType(), notification.getCommandType());
            notificationSubject.onNext(new MailEvent(mailbox, notification));
        }
    }

    @Override
    public void handleRetrieveBodyNotification(ObjectNotification notification) {
        if (mailbox != null) {
            logger.info("handleRetrieveBodyNotification, type: {}, commandType: {}", notification.getType(), notification.getCommandType());
            notificationSubject.onNext(new MailEvent(mailbox, notification));
        }
    }


}

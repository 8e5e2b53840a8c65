package com.valnonix.slim.im.viewmodels;

import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.UnreadStatus;
import com.valnonix.slim.common.models.im.Event;
import com.valnonix.slim.common.models.im.NotificationType;
import com.valnonix.slim.common.models.mail.MailboxProfile;
import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.ConversationManager;
import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.core.SessionManager;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.SlimBoxItem;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.android.view.OnClickEvent;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * The home list: recent IM conversations and mail threads of the team, through the team's
 * ConversationManager, which merges the message and mailbox sessions (mail threads are simply
 * absent while no mailbox is set up).
 */
public class SlimBoxViewModel extends ReactiveViewModel implements ConversationMgrViewModel {
    private static final Logger logger = LoggerFactory.getLogger("SlimBoxViewModel");

    private final CompositeSubscription compositeSubscription = new CompositeSubscription();
    /**
     * A PublishSubject replays nothing, so the first list must be loaded only after
     * getConversation is subscribed (the view is given this model before subscribe() runs).
     */
    private final PublishSubject<List<SlimBoxItem>> messageSubject = PublishSubject.create();
    private final PublishSubject<Observable<OnClickEvent>> actionSubject = PublishSubject.create();
    private final DeviceSession deviceSession;
    private final ConversationManager conversationManager;
    final TeamSession teamSession;

    public SlimBoxViewModel(DeviceSession deviceSession, TeamSession teamSession) {
        this.deviceSession = deviceSession;
        this.teamSession = teamSession;
        this.conversationManager = teamSession.conversationManager();
    }

    public boolean isMailEnabled() {
        return teamSession.mailSession().isMailServiceEnabled();
    }

    /**
     * Arrivals and removed mail threads come from the notifications, unread counts from the
     * message session, and a deleted mailbox asks for the whole list again.
     */
    @Override
    public Observable<UpdateParams> getUpdate() {
        return Observable.merge(
                conversationManager.notificationArrive().map(event -> onNotificationArrive(event)),
                conversationManager.unreadStatusChange().map(status -> onUnreadStatusChange(status)),
                deviceSession.mailboxDelete().map(mailbox -> onMailboxRemoved(mailbox)));
    }

    final UpdateParams onNotificationArrive(Event event) {
        // The mailbox session reports a thread whose last mail is gone as GroupLeft; everything
        // else pushed here is a new message.
        UpdateParams.UpdateType type = NotificationType.GroupLeft.value().equals(event.type)
                ? UpdateParams.UpdateType.GroupLeft : UpdateParams.UpdateType.MessageArrive;
        return new UpdateParams(type, event.sourceType(), event.targetType, event.target);
    }

    final UpdateParams onUnreadStatusChange(UnreadStatus status) {
        // Only the message session emits unread changes.
        return new UpdateParams(UpdateParams.UpdateType.UnreadStatus, Event.SOURCE_IM, status.targetType, status.target);
    }

    final UpdateParams onMailboxRemoved(MailboxProfile mailbox) {
        logger.info("mailbox '{}' removed, reload conversations", mailbox.address);
        // The view reloads everything, so no single row is named.
        return new UpdateParams(UpdateParams.UpdateType.MailboxRemoved, Event.SOURCE_MAIL,
                PinableTargetType.Unknown.value(), 0L);
    }

    @Override
    public Observable<List<SlimBoxItem>> getConversation() {
        return messageSubject;
    }

    @Override
    public Observable<SlimBoxItem> conversationActive() {
        return conversationManager.conversationsActive()
                .flatMap(conversations -> Observable.from(conversations))
                .map(conversation -> new SlimBoxItem(teamSession, conversation));
    }

    @Override
    public void publishEvent(OnClickEvent event) {
        actionSubject.onNext(Observable.just(event));
    }

    @Override
    public Observable<OnClickEvent> onEventReceived() {
        return Observable.switchOnNext(actionSubject);
    }

    // Wraps each conversation of a list into a SlimBoxItem, keeping the manager's order
    private final Observable.Transformer<List<Conversation>, List<SlimBoxItem>> slimBoxMessageTransformer =
            new Observable.Transformer<List<Conversation>, List<SlimBoxItem>>() {
                @Override
                public Observable<List<SlimBoxItem>> call(Observable<List<Conversation>> listObservable) {
                    return listObservable.flatMap(list -> Observable.from(list))
                            .map(conversation -> new SlimBoxItem(teamSession, conversation)).toList();
                }
            };

    @Override
    public Observable<List<SlimBoxItem>> loadMoreConversation() {
        return conversationManager.loadMoreConversations().compose(slimBoxMessageTransformer);
    }

    @Override
    public Observable<List<SlimBoxItem>> loadRecentConversations() {
        return conversationManager.getRecentConversations().compose(slimBoxMessageTransformer);
    }

    /**
     * The team session is handed out before its first conversation page is loaded; that page is in
     * the cache once the session status is Opened. Only the first Opened loads: after a reconnect
     * the listed items wrap the same cached conversations and new ones arrive as active.
     */
    @Override
    public void subscribe() {
        compositeSubscription.add(sessionStatusObservable
                .filter(status -> status == SessionManager.SessionStatus.Opened)
                .take(1)
                .flatMap(status -> loadRecentConversations())
                .subscribe(messageSubject::onNext,
                        err -> logger.error("error when load recent conversations: ", err)));
    }

    @Override
    public void unSubscribe() {
        compositeSubscription.clear();
    }
}

/*
 * TeamSessionProxy presents one conversation manager that fronts three sessions: a mailbox
 * session, a folder session and a group-message session, each bound to its own host channel.
 * Conversation lists from the mailbox and message sessions are merged into one list and sorted
 * with the newest last message first. Delivery goes through OnNextLoadSubscriber, which turns a
 * failed load into an empty list. Single-conversation lookups are routed by target type. Wakeup
 * runs the message session before the mailbox session. Close and dispose run the base class first
 * and then each inner session.
 */
package com.valnonix.slim.im.core;

import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.UnreadStatus;
import com.valnonix.slim.common.models.im.ConversationInfo;
import com.valnonix.slim.common.models.im.Event;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.core.protocol.Host;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class TeamSessionProxy extends SessionBase<TeamSessionProxy> implements ConversationManager {

    // Newest last message first, then by target type (descending)
    private static final Comparator<Pinable> recentConversationComparator
        = (Pinable lhs, Pinable rhs) ->
        ComparisonChain.start()
            .compare(rhs.getLastMessage().createdTime, lhs.getLastMessage().createdTime)
            .compare(rhs.getTargetType(), lhs.getTargetType())
            .result();

    /**
     * Sorts the given list in place and returns that same instance, so the caller's list is
     * reordered.
     */
    static final Func1<List<Conversation>, List<Conversation>> sortConversationFunc = list -> {
        Collections.sort(list, recentConversationComparator);
        return list;
    };

    @Inject
    protected Host host;

    final MailboxSession mailboxSession;
    private final FolderSession folderSession;
    final MessageSession messageSession;

    TeamSessionProxy(TeamSession teamSession) {
        // Injection has to come first because the next lines read host; without it host would
        // still be null.
        ImCore.Initializer.get().inject(this);
        // The mailbox and folder sessions share the "mail-message" name but are registered under
        // different numeric ids.
        mailboxSession = new MailboxSession(host.registerMailChannel(520L, "mail-message"));
        folderSession = new FolderSession(host.registerMailChannel(521L, "mail-message"));
        // The group-message channel is keyed by the team profile id, so each team gets its own
        // message channel.
        messageSession = new MessageSession(teamSession,
            host.registerChannel(25L,
                teamSession.getProfile().id, "group-message"));
    }


    MessageSession getMessageSession() {
        return messageSession;
    }


    public FolderSession getFolderSession() {
        return folderSession;
    }

    public MailboxSession getMailboxSession() {
        return mailboxSession;
    }


    @Override
    public Observable<List<Conversation>> loadMoreConversations() {
        return Observable.create(cs -> {
            logger.info("[ConversationManager] loadMoreConversations");
            // merge subscribes to both sources at once and collect appends each list into one
            // ArrayList, which is emitted once when both complete. An error from either source
            // fails the whole collected stream instead.
            Observable<List<Conversation>> observable = Observable.merge(
                mailboxSession.loadMoreConversations(),
                messageSession.loadMoreConversations()
            ).collect(Lists::newArrayList, List<Conversation>::addAll);
            // The collected list is sorted before being passed on, so the subscriber sees mail and
            // message conversations interleaved by recency.
            observable.map(sortConversationFunc).subscribe(new OnNextLoadSubscriber(cs));
        });
    }

    @Override
    public Observable<List<Conversation>> getRecentConversations() {
        return Observable.create(cs -> {
            logger.info("[ConversationManager] getRecentConversations");
            Observable<List<Conversation>> observable = Observable.merge(
                mailboxSession.getRecentConversations(),
                messageSession.getRecentConversations()
            ).collect(Lists::newArrayList, List<Conversation>::addAll);
            observable.map(sortConversationFunc).subscribe(new OnNextLoadSubscriber(cs));
        });
    }

    @Override
    public Observable<Conversation> getConversation(ConversationInfo conversationInfo) {
        return messageSession.getConversation(conversationInfo);
    }

    @Override
    public Observable<Conversation> getConversation(long targetId, PinableTargetType targetType) {
        // User, Group, Channel and Premier go to the message session, and MailThread goes to the
        // mailbox session.
        switch (targetType) {
            case User:
            case Group:
            case Channel:
            case Premier:
                return messageSession.getConversation(targetId, targetType);
            case MailThread:
                return mailboxSession.getConversation(targetId, targetType);
            default:
                // Any other target type yields an observable that completes without emitting a
                // conversation.
                return Observable.empty();
        }
    }

    @Override
    public boolean isAlive() {
        return messageSession.isAlive();
    }

    @Override
    public void pushNotification(Event event) {
    }

    @Override
    public Observable<Event> notificationArrive() {
        // Notifications from both sessions are interleaved in arrival order.
        return Observable.merge(mailboxSession.notificationArrive(),
            messageSession.notificationArrive());
    }

    @Override
    public Observable<List<Conversation>> conversationsActive() {
        return Observable.merge(mailboxSession.conversationsActive(),
            messageSession.conversationsActive());
    }

    @Override
    public Observable<UnreadStatus> unreadStatusChange() {
        // Unread status comes only from the message session.
        return messageSession.unreadStatusChange();
    }


    @Override
    protected Observable<TeamSessionProxy> createWakeupObservable() {
        return Observable.create(subscriber -> {
            // concat subscribes to the mailbox wakeup only after the message wakeup completes, and
            // the items are ignored. If the message wakeup errors, the mailbox wakeup never starts
            // and the error goes straight to the subscriber.
            Observable.<Object>concat(messageSession.wakeup(), mailboxSession.wakeup())
                .subscribe(result -> {
                }, subscriber::onError, () -> {
                    // This proxy is emitted only after both wakeups have completed.
                    subscriber.onNext(TeamSessionProxy.this);
                    subscriber.onCompleted();
                });
        });
    }

    @Override
    protected ImmutableMap<String, Object> createWakeupData() {
        return null;
    }

    @Override
    public void close() {
        super.close();
        messageSession.close();
        mailboxSession.close();
        folderSession.close();
    }

    @Override
    public void dispose() {
        super.dispose();
        messageSession.dispose();
        mailboxSession.dispose();
        folderSession.dispose();
    }

    /**
     * Adapts the single collected list for the caller: the first list is forwarded and the stream
     * is completed at once. count records whether a list arrived, so onCompleted adds an empty
     * result only when none did.
     */
    private static final class OnNextLoadSubscriber extends Subscriber<List<Conversation>> {

        /**
         * One static list instance, empty but with capacity 1, is handed to every caller that gets
         * an empty or failed load.
         */
        private static final List<Conversation> EMPTY_RESULT = Lists.newArrayListWithCapacity(1);

        final Subscriber<? super List<Conversation>> sourceSubscriber;

        int count = 0;

        public OnNextLoadSubscriber(Subscriber<? super List<Conversation>> sourceSubscriber) {
            this.sourceSubscriber = sourceSubscriber;
        }

        @Override
        public void onCompleted() {
            if (count == 0) {
                sourceSubscriber.onNext(EMPTY_RESULT);
                sourceSubscriber.onCompleted();
            }
        }

        @Override
        public void onError(Throwable e) {
            // The error is not passed on; the caller sees an empty list and normal completion.
            sourceSubscriber.onNext(EMPTY_RESULT);
            sourceSubscriber.onCompleted();
        }

        @Override
        public void onNext(List<Conversation> conversations) {
            count++;
            sourceSubscriber.onNext(conversations);
            sourceSubscriber.onCompleted();
        }
    }
}

/*
 * Shares the team session, conversation and a replaceable view config among message view models,
 * and turns each fetched page of raw messages into the display list. Subclasses implement
 * retrieveMessages and pass each page through combineConversationMessages. That step adds date
 * markers, and for Conversation views it also adds a message hint and an introduction entry.
 * Intents sent through doActionOnMessage reach subscribers of messageAction.
 */
package com.valnonix.slim.im.viewmodels.message;

import android.content.Intent;

import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.NotificationType;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessages;
import com.valnonix.slim.im.viewmodels.ReactiveViewModel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.LinkedList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

public abstract class MessageViewModel extends ReactiveViewModel {
    /**
     * Each action is wrapped in its own one-item observable, and the BehaviorSubject also hands
     * the latest one to a subscriber that arrives later.
     */
    private final BehaviorSubject<Observable<Intent>> actionSubject = BehaviorSubject.create();

    protected final CompositeSubscription compositeSubscription = new CompositeSubscription();
    public final Conversation conversation;
    public final TeamSession teamSession;
    /**
     * Replaced wholesale by configure and read on each combine, so a new config affects only pages
     * formatted afterwards.
     */
    private MessageViewConfig messageViewConfig;

    public MessageViewModel(TeamSession teamSession, Conversation conversation) {
        this.messageViewConfig = new MessageViewConfig();
        this.conversation = conversation;
        this.teamSession = teamSession;
    }

    public MessageViewConfig getConfiguration() {
        return this.messageViewConfig;
    }

    public void configure(MessageViewConfig messageViewConfig) {
        this.messageViewConfig = messageViewConfig;
    }

    @Override
    public void subscribe() {

    }

    /**
     * Any non-User target must carry a GroupProfile, or the cast throws ClassCastException. A
     * public group maps to Channel and a private one to Group.
     */
    public PinableTargetType getType() {
        PinableTargetType type;
        if (conversation.getTargetType() != PinableTargetType.User) {
            GroupProfile profile = (GroupProfile) conversation.getProfile();
            type = profile.isPublic() ? PinableTargetType.Channel : PinableTargetType.Group;
        } else {
            type = PinableTargetType.User;
        }

        return type;
    }

    @Override
    public void unSubscribe() {
        // clear unsubscribes everything added so far but leaves the composite usable for new
        // subscriptions.
        compositeSubscription.clear();
    }

    public abstract Observable<ImmutableList<ConversationMessage>> retrieveMessages(ConversationMessage lastMsg);

    /**
     * Returns no hint by default, so Conversation views get a hint only from an override.
     */
    public ConversationMessage generateMessageHint() {
        return null;
    }

    public void doActionOnMessage(Intent intent) {
        actionSubject.onNext(Observable.just(intent));
    }

    public Observable<Intent> messageAction() {
        // switchOnNext follows the newest action observable, and since each holds one intent,
        // every sent intent is delivered.
        return Observable.switchOnNext(actionSubject);
    }

    final Observable.Transformer<ConversationMessage, ConversationMessage> computeTransformer = (observable) ->
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

    protected ImmutableList<ConversationMessage> combineConversationMessages(final ConversationMessage lastMessage,
                                                                          final ImmutableList<Message> source,
                                                                          boolean hasMore) {
        return combineConversationMessages(lastMessage, source, hasMore, isOrderDesc());
    }

    protected ImmutableList<ConversationMessage> combineConversationMessages(final ConversationMessage lastMessage,
                                                                             final ImmutableList<Message> source,
                                                                             boolean hasMore,
                                                                             boolean isOrderDesc) {
        boolean isViewForConversation = isViewForConversation();
        boolean messageHintInserted = false;
        ConversationMessage firstDateMsg = null;
        ConversationMessage messageHint = null;

        if (isViewForConversation) {
            messageHint = generateMessageHint();
        }


        // source is walked back to front and each entry is pushed onto the front, so the output
        // keeps source order with markers in between. For example, ids 1, 2, 3 with a hint of id 2
        // yield 1, 2, hint, 3.
        LinkedList<ConversationMessage> formattedMessages = Lists.newLinkedList();
        ConversationMessage preMsg = lastMessage;
        for (Message msg : source.reverse()) {
            ConversationMessage newMsg = ConversationMessages.fromMessage(teamSession, msg);
            // On the first pass of a descending view, the marker against lastMessage is held back
            // in firstDateMsg for the very front. Otherwise a marker between preMsg and newMsg
            // lands just after newMsg.
            if (isOrderDesc && preMsg == lastMessage) {
                firstDateMsg = ConversationMessages.tryAddTimeLine(preMsg, newMsg, false);
            } else {
                ConversationMessage dateMsg = ConversationMessages.tryAddTimeLine(preMsg, newMsg, true);
                if (dateMsg != null) {
                    formattedMessages.addFirst(dateMsg);
                }
            }

            // The hint goes right after the first walked message whose id is at or below the
            // hint's id. If that is the very first message walked, the list is empty, nothing is
            // added, and the hint still counts as placed, so it is dropped.
            if (!messageHintInserted && messageHint != null && messageHint.id() >= newMsg.id()) {
                if (formattedMessages.size() > 0) {
                    formattedMessages.addFirst(messageHint);
                }

                formattedMessages.addFirst(newMsg);
                messageHintInserted = true;
            } else {
                formattedMessages.addFirst(newMsg);
            }

            preMsg = newMsg;
        }

        if (isViewForConversation) {
            insertIntroduction(formattedMessages, hasMore);

            // A hint that no message qualified for goes to the front, ahead of the introduction,
            // but only in a non-empty list.
            if (formattedMessages.size() > 0 && !messageHintInserted && messageHint != null) {
                formattedMessages.addFirst(messageHint);
            }

        }

        // Added last, so the held-back marker sits ahead of the introduction and the hint.
        if (firstDateMsg != null) {
            formattedMessages.addFirst(firstDateMsg);
        }

        return ImmutableList.copyOf(formattedMessages);
    }

    private void insertIntroduction(LinkedList<ConversationMessage> messages, boolean hasMore) {
        ConversationProfile profile = conversation.getProfile();
        // With no older page left, the introduction is built from the first entry, or from null
        // when the list is empty. With more pages left, it is added only when the first entry is a
        // group-created notification.
        if (messages.size() > 0) {
            if (!hasMore) {
                //add introduction
                messages.addFirst(ConversationMessages.generateIntroduction(profile, messages.getFirst()));
            } else if (!messages.getFirst().isEmpty() && messages.getFirst().message.type.equals(NotificationType.GroupCreated.value())) {
                //first message is the group creation: add introduction
                messages.addFirst(ConversationMessages.generateIntroduction(profile, messages.getFirst()));
            }

        } else {
            if (!hasMore) {
                messages.addFirst(ConversationMessages.generateIntroduction(profile, null));
            }
        }
    }


    private boolean isViewForConversation() {
        return messageViewConfig.viewType == MessageViewConfig.ViewType.Conversation;
    }

    private boolean isOrderDesc() {
        return messageViewConfig.order == MessageViewConfig.Order.Desc;
    }

}

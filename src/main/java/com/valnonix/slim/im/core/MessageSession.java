package com.valnonix.slim.im.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.common.models.PinableItem;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.UnreadStatus;
import com.valnonix.slim.common.models.im.ConversationInfo;
import com.valnonix.slim.common.models.im.ConversationLoadContext;
import com.valnonix.slim.common.models.im.Event;
import com.valnonix.slim.common.models.im.NotificationType;
import com.valnonix.slim.common.models.im.TeamEvent;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.core.models.IMEvent;
import com.valnonix.slim.im.core.protocol.Channel;
import com.valnonix.slim.im.core.protocol.Host;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.slf4j.Logger;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * The team's user and group conversations over the "group-message" channel. The conversation list
 * itself is paged through the team-admin channel (TeamSession); the conversations and this session
 * share the group-message channel for sending and for pushed events.
 */
public class MessageSession extends SessionBase<MessageSession> implements ConversationManager {
    @Inject
    protected ObjectMapper objectMapper;
    @Inject
    protected Logger logger;
    @Inject
    protected DeviceSession deviceSession;
    @Inject
    protected Host host;
    @Inject
    protected EventController eventController;

    private final TeamSession teamSession;
    final Channel<JsonNode> channel;
    private final UnreadStatusManager unreadStatusManager = new UnreadStatusManager();
    private final ConversationLoadContext conversationLoadContext = new ConversationLoadContext();
    private final PublishSubject<List<Conversation>> conversationsActive = PublishSubject.create();
    private final PublishSubject<Event> messageSubject = PublishSubject.create();
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();

    /**
     * Keyed by target id alone: user and group ids never overlap (groups are 10000 and up).
     */
    private final ConcurrentMap<Long, ConversationBase> cachedConversations = Maps.newConcurrentMap();

    /**
     * Client message ids. A random start keeps them apart from the ids of other devices and of
     * earlier runs, which come back in the history; 0 stays free for "sent elsewhere".
     */
    private final AtomicInteger messageToken = new AtomicInteger(new Random().nextInt(Integer.MAX_VALUE / 2));

    MessageSession(TeamSession teamSession, Channel<JsonNode> channel) {
        // Injection first: objectMapper and logger are used by the event subscription below.
        ImCore.Initializer.get().inject(this);
        this.teamSession = teamSession;
        this.channel = channel;
        // Each payload carries an "events" array, split so that handleNotification sees one event
        // at a time. The conversations subscribe to the same channel for their own events.
        compositeSubscription.add(channel.getEvent()
                .map(res -> objectMapper.<List<IMEvent>>convertValue(res.get("events"),
                        objectMapper.getTypeFactory().constructCollectionType(List.class, IMEvent.class)))
                .flatMap(Observable::from)
                .subscribe(this::handleNotification,
                        err -> logger.error("error when handle group-message events: ", err)));
    }

    @Override
    protected ImmutableMap<String, Object> createWakeupData() {
        return null;
    }

    @Override
    protected Observable<MessageSession> createWakeupObservable() {
        return wakeup(channel, res -> {
            channel.open();
            // After a wakeup the list is paged again from the newest conversation.
            conversationLoadContext.cleanup();
            return MessageSession.this;
        });
    }

    /**
     * Message arrivals and activations activate the conversation, group membership and profile
     * events refresh the group and go out as team events. Everything else is left to the
     * conversations.
     */
    final void handleNotification(Event event) {
        String type = event.type;
        if (NotificationType.MessageArrive.value().equals(type)
                || NotificationType.ConversationActive.value().equals(type)) {
            onConversationActive(event);
        } else if (NotificationType.GroupJoined.value().equals(type)
                || NotificationType.InviteJoin.value().equals(type)
                || NotificationType.GroupProfileUpdated.value().equals(type)) {
            onGroupChanged(event);
        } else if (NotificationType.GroupLeft.value().equals(type)) {
            onGroupLeft(event);
        }
    }

    private void onConversationActive(Event event) {
        // A cached conversation publishes its own arrivals. One created here was not subscribed
        // yet and missed this event, so the arrival is published for it; events without a message
        // are never published, since notification consumers read the message.
        boolean cached = cachedConversations.containsKey(event.target);
        getConversation(event.target, PinableTargetType.fromString(event.targetType))
                .subscribe(conversation -> {
                    if (!cached && event.message != null) {
                        pushNotification(event);
                    }
                    conversationsActive.onNext(Lists.newArrayList(conversation));
                }, err -> logger.warn("error when get conversation {}: ", event.target, err));
    }

    private void onGroupChanged(Event event) {
        long groupId = event.group != null ? event.group.id : event.target;
        // The profile is fetched again because the event's copy may be partial. It replaces the
        // cached one, and the team event then carries it.
        teamSession.fetchGroupProfile(groupId)
                .filter(group -> group != null)
                .subscribe(group -> {
                    teamSession.profileProvider.removeGroup(groupId);
                    teamSession.profileProvider.addProfile(group);
                    ConversationBase conversation = cachedConversations.get(groupId);
                    if (conversation != null) {
                        conversation.updateProfile(group);
                    }
                    event.group = group;
                    eventController.dispatchTeamEvent(TeamEvent.create(event));
                }, err -> logger.warn("error when fetch group {}: ", groupId, err));
    }

    private void onGroupLeft(Event event) {
        teamSession.profileProvider.removeGroup(event.target);
        ConversationBase conversation = cachedConversations.remove(event.target);
        if (conversation != null) {
            conversation.dispose();
        }
        eventController.dispatchTeamEvent(TeamEvent.create(event));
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
        return unreadStatusManager.unreadStatusChange();
    }

    UnreadStatusManager statusManager() {
        return unreadStatusManager;
    }

    int getMessageToken() {
        return messageToken.incrementAndGet();
    }

    @Override
    public Observable<List<Conversation>> conversationsActive() {
        return conversationsActive;
    }

    @Override
    public Observable<List<Conversation>> getRecentConversations() {
        // The conversations loaded so far; those without a last message are left out.
        return Observable.from(cachedConversations.values())
                .filter(conversation -> conversation.getLastMessage() != null)
                .cast(Conversation.class)
                .toList();
    }

    /**
     * Sends get_conversations on the team-admin channel for the page before the oldest last
     * message seen so far; position 0 asks for the newest page.
     */
    @Override
    public Observable<List<Conversation>> loadMoreConversations() {
        return teamSession.getRecentConversationsInternal(conversationLoadContext)
                .doOnNext(this::moveLoadPosition);
    }

    private void moveLoadPosition(List<Conversation> conversations) {
        for (Conversation conversation : conversations) {
            Message message = conversation.getLastMessage();
            if (message != null && message.id != null && message.id > 0
                    && (conversationLoadContext.position == ConversationLoadContext.NO_POSITION
                        || message.id < conversationLoadContext.position)) {
                conversationLoadContext.position = message.id;
            }
        }
    }

    /**
     * Not cached: get_conversations_by_id on the team-admin channel, whose reply comes back
     * through getConversation(ConversationInfo).
     */
    @Override
    public Observable<Conversation> getConversation(long targetId, PinableTargetType targetType) {
        ConversationBase conversation = cachedConversations.get(targetId);
        return conversation != null ? Observable.<Conversation>just(conversation) :
                teamSession.getConversation(new PinableItem(targetId, targetType)).flatMap(Observable::from);
    }

    /**
     * A cached conversation takes the newer info, so its unread state and last message follow the
     * server. A conversation that cannot be created is logged and left out (empty).
     */
    @Override
    public Observable<Conversation> getConversation(ConversationInfo conversationInfo) {
        long targetId = conversationInfo.profile.id;
        ConversationBase conversation = cachedConversations.get(targetId);
        if (conversation != null) {
            conversation.updateConversationInfo(conversationInfo);
        } else {
            conversation = createConversation(conversationInfo);
            if (conversation == null) {
                return Observable.empty();
            }
            // Another thread may have cached the same target meanwhile; that one wins.
            ConversationBase existing = cachedConversations.putIfAbsent(targetId, conversation);
            if (existing != null) {
                conversation.dispose();
                conversation = existing;
            }
        }
        return Observable.<Conversation>just(conversation);
    }

    private ConversationBase createConversation(ConversationInfo conversationInfo) {
        String typeName = conversationInfo.profile.isUserProfile() ? "UserConversation" : "GroupConversation";
        try {
            return Conversations.instantiateConversation(typeName, this, conversationInfo, channel);
        } catch (Exception e) {
            logger.error("error when create {} for {}: ", typeName, conversationInfo.profile.id, e);
            return null;
        }
    }

    @Override
    public void close() {
        super.close();
        channel.close();
    }

    @Override
    public void dispose() {
        super.dispose();
        compositeSubscription.clear();
        for (ConversationBase conversation : cachedConversations.values()) {
            conversation.dispose();
        }
        cachedConversations.clear();
        conversationsActive.onCompleted();
        messageSubject.onCompleted();
        host.disposeChannel(channel.getChannelId());
    }
}

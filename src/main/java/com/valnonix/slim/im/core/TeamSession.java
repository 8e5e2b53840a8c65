/*
 * Manages one team's session over a single admin channel. The constructor injects dependencies,
 * registers the team's admin channel on the host, and builds the proxy, presence manager, file
 * manager and profile provider around it. Almost every public operation sends an ImmutableMap
 * request on that channel and maps the JSON reply into models, returning an Observable that does
 * nothing until subscribed. Wakeup opens the channel, records the last event id, seeds the profile
 * provider and then hands off to WakeupTeamSessionFunc. Star and unstar notifications from the
 * channel keep pinnedConversations current and are re-dispatched as TeamEvents.
 */
package com.valnonix.slim.im.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.common.ContextMessageResult;
import com.valnonix.slim.common.helpers.ContextMessageOptions;
import com.valnonix.slim.common.helpers.MessageRetrievalCallback;
import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.Valuable;
import com.valnonix.slim.common.models.file.ParcelFile;
import com.valnonix.slim.common.models.im.CommandType;
import com.valnonix.slim.common.models.im.ConversationInfo;
import com.valnonix.slim.common.models.im.ConversationLoadContext;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.Event;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.GroupType;
import com.valnonix.slim.common.models.im.MessagingException;
import com.valnonix.slim.common.models.im.NotificationType;
import com.valnonix.slim.common.models.im.SearchResult;
import com.valnonix.slim.common.models.im.SyncWindow;
import com.valnonix.slim.common.models.im.TeamEvent;
import com.valnonix.slim.common.models.im.TeamProfile;
import com.valnonix.slim.common.models.im.TeamUser;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.common.models.mail.MailboxProfile;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.core.file.CloudResponse;
import com.valnonix.slim.im.core.helpers.MessageHelpers;
import com.valnonix.slim.im.core.models.IMEvent;
import com.valnonix.slim.im.core.protocol.Channel;
import com.valnonix.slim.im.core.protocol.Host;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

//TeamSession is in charge of the whole lifecycle of a team
public class TeamSession extends SessionBase<TeamSession> {
    /**
     * Filled by the ImCore injector in the constructor, like the other injected fields; used only
     * to read the default mailbox.
     */
    @Inject
    protected DeviceSession deviceSession;
    @Inject
    protected EventController eventController;
    /**
     * Registers the admin channel in the constructor and disposes it by channel id in dispose.
     */
    @Inject
    protected Host host;
    @Inject
    protected Logger logger;
    @Inject
    protected ObjectMapper objectMapper;

    /**
     * Holds the notification subscription and every subscription started by the star handlers, so
     * that clearing it in dispose stops all of their callbacks.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();
    /**
     * Team taken from the TeamUser; its id keys both the admin channel and the file manager.
     */
    private final TeamProfile profile;
    /**
     * Current user as one shared instance. getUserById returns it for the user's own id, and
     * updateUserProfileInternal and updateUserAvatar change it in place, so every holder of the
     * reference sees those updates.
     */
    final UserProfile userProfile;
    /**
     * Every server request in this class, and the notification stream, goes through this channel.
     */
    final Channel<JsonNode> adminChannel;
    final TeamSessionProxy teamSessionProxy;
    /**
     * Sent as wakeup data under "sync_window"; its lastEventId is set from the wakeup reply when
     * that reply carries a last event.
     */
    final SyncWindow syncWindow = new SyncWindow();

    // sub sessions
    private final PresenceManager presenceManager;
    private final FileManager fileManager;

    /**
     * Profile cache shared with the conversation transformers and the lookup methods; built on the
     * same admin channel.
     */
    final ProfileProvider profileProvider;

    /**
     * Marks each group profile as joined and passes other profiles through unchanged; applied only
     * to the recent-conversation list before conversationTransformer.
     */
    private final Observable.Transformer<ConversationInfo, ConversationInfo> conversationInfoTransformer =
            new Observable.Transformer<ConversationInfo, ConversationInfo>() {
                @Override
                public Observable<ConversationInfo> call(Observable<ConversationInfo> conversationInfoObservable) {
                    return conversationInfoObservable.map(conversationInfo -> {
                        if (conversationInfo.profile instanceof GroupProfile) {
                            ((GroupProfile) conversationInfo.profile).isJoined = true;
                        }
                        return conversationInfo;
                    });
                }
            };

    /**
     * Turns a stream of ConversationInfo into one List<Conversation>. For each info it registers
     * the profile with profileProvider and obtains a Conversation from the proxy. If the provider
     * already had that profile, the stored profile is fetched and applied before the conversation
     * is emitted. Because flatMap merges the inner streams, list order follows completion order,
     * not request order. An empty input yields an empty list once the source completes.
     */
    private final Observable.Transformer<ConversationInfo, List<Conversation>> conversationTransformer =
            new Observable.Transformer<ConversationInfo, List<Conversation>>() {
                @Override
                public Observable<List<Conversation>> call(Observable<ConversationInfo> conversationInfoObs) {
                    return conversationInfoObs.flatMap(new Func1<ConversationInfo, Observable<Conversation>>() {
                        @Override
                        public Observable<Conversation> call(ConversationInfo conversationInfo) {
                            // Captured for the inner callback. false means the provider already
                            // knew this target, which triggers the lookup-and-update branch below.
                            boolean added = profileProvider.addProfile(conversationInfo.profile);
                            return teamSessionProxy.getConversation(conversationInfo).cast(ConversationBase.class)
                                    .flatMap(conversation -> Observable.create(new Observable.OnSubscribe<Conversation>() {
                                        @Override
                                        public void call(Subscriber<? super Conversation> subscriber) {
                                            if (!added) {
                                                ConversationProfile profile = conversationInfo.profile;
                                                // A null result leaves the info and the conversation
                                                // untouched, but the conversation is still emitted.
                                                profileProvider.getProfile(profile.getTargetId(), profile.getTargetType())
                                                        .subscribe(newProfile -> {
                                                            logger.info("update conversation info");
                                                            if(newProfile != null) {
                                                                conversationInfo.profile = newProfile;
                                                                conversation.updateConversationInfo(conversationInfo);
                                                            }
                                                            subscriber.onNext(conversation);
                                                            subscriber.onCompleted();
                                                        }, err -> {
                                                            logger.warn("error when get profile ", err);
                                                            subscriber.onNext(conversation);
                                                            subscriber.onCompleted();
                                                        });
                                            } else {
                                                subscriber.onNext(conversation);
                                                subscriber.onCompleted();
                                            }
                                        }
                                    }));

                        }
                    }).collect(() -> new ArrayList<Conversation>(), (list, conversation) ->
                                    list.add(conversation)
                    );

                }
            };
    /**
     * Plain mutable list changed by the star handlers and by getPinnedConversationsInternal;
     * callers outside get only the immutable copy from getPinnedConversations.
     */
    private final List<Conversation> pinnedConversations;
    /**
     * Shared by both member searches. It reads the reply's "total" and "members" fields, and the
     * members are deserialised as UserProfile. Jackson's get returns null for an absent field, so
     * a reply without "total" throws here.
     */
    private final Func1<JsonNode, SearchResult<ConversationProfile>> searchMemberTransformer = new Func1<JsonNode, SearchResult<ConversationProfile>>() {
        @Override
        public SearchResult<ConversationProfile> call(JsonNode res) {

            SearchResult<ConversationProfile> result = new SearchResult<>();
            result.total = res.get("total").asInt();
            result.items = objectMapper.convertValue(res.get("members"),
                    objectMapper.getTypeFactory().constructCollectionType(List.class, UserProfile.class));
            return result;
        }
    };

    /**
     * The order of the statements matters: injection must run first because host, objectMapper and
     * logger are used by the lines after it.
     */
    public TeamSession(TeamUser user) {
        ImCore.Initializer.get().inject(this);
        this.profile = user.team;
        this.userProfile = user.user;
        // Channel id 0L combined with the team id; the profile provider and every request below
        // depend on this instance.
        this.adminChannel = host.registerChannel(0L, profile.id, "team-admin");
        this.teamSessionProxy = new TeamSessionProxy(this);
        this.presenceManager = new PresenceManager(this);
        this.fileManager = new FileManager(profile.id);
        this.profileProvider = new ProfileProvider(adminChannel);
        pinnedConversations = Lists.newArrayList();
        // Starts listening for channel events at construction; the subscription lives in
        // compositeSubscription until dispose clears it.
        subscribeNotifications();
    }

    /**
     * Conversation management is delegated entirely to the proxy, and the mailbox and folder
     * sessions below come from it as well.
     */
    public ConversationManager conversationManager() {
        return teamSessionProxy;
    }

    public MailboxSession mailSession() {
        return teamSessionProxy.getMailboxSession();
    }

    public FolderSession folderSession() {
        return teamSessionProxy.getFolderSession();
    }

    public PresenceManager presenceManager() {
        return presenceManager;
    }

    public FileManager fileManager() {
        return fileManager;
    }

    public TeamProfile getProfile() {
        return profile;
    }

    public UserProfile getCurrentUser() {
        return userProfile;
    }

    /**
     * Taken from the device session, so it is the same for every team on the device.
     */
    public MailboxProfile getDefaultMailbox() {
        return deviceSession.getDefaultMailbox();
    }

    /**
     * Each channel event carries an "events" array. It is converted to IMEvent objects and
     * flattened, so handleNotification receives one event at a time.
     */
    private void subscribeNotifications() {
        compositeSubscription.add(adminChannel.getEvent()
                .map(res -> objectMapper.<List<IMEvent>>convertValue(res.get("events"),
                        objectMapper.getTypeFactory().constructCollectionType(List.class, IMEvent.class)))
                .flatMap(events -> Observable.from(events))
                .subscribe(notification -> handleNotification(notification)));
    }

    /**
     * Only conversation star and unstar notifications are acted on. Every other type is ignored,
     * and the type string is compared with NotificationType.value().
     */
    final void handleNotification(Event event) {
        if (event.type.equals(NotificationType.ConversationStar.value())) {
            onStarConversation(event);
        } else if (event.type.equals(NotificationType.ConversationUnStar.value())) {
            onUnStarConversation(event);
        }
    }

    /**
     * Removes the first pinned conversation matching both the target type and id. The event is
     * dispatched even when nothing matched.
     */
    private void onUnStarConversation(Event event) {
        PinableTargetType targetType = PinableTargetType.fromString(event.targetType);
        Iterator<Conversation> pinableIterator = pinnedConversations.iterator();
        while(pinableIterator.hasNext()) {
            Conversation conversation = pinableIterator.next();
            if (conversation.getTargetType() == targetType
                    && conversation.getTargetId() == event.target) {
                pinableIterator.remove();
                break;
            }
        }
        dispatchStarEvent(event, targetType);
    }

    /**
     * Scans the pinned list synchronously. When no match exists, the conversation is fetched
     * asynchronously and appended once it arrives, while dispatchStarEvent runs immediately
     * without waiting for that fetch.
     */
    private void onStarConversation(Event event) {
        PinableTargetType targetType = PinableTargetType.fromString(event.targetType);
        Pinable existedConversation = Observable.from(pinnedConversations).toBlocking()
                .firstOrDefault(null, item ->
                        item.getTargetType() == targetType && item.getTargetId() == event.target);

        if (existedConversation == null) {
            compositeSubscription.add(teamSessionProxy.getConversation(event.target, targetType)
                    .subscribe(pinnedConversations::add));
        }

        dispatchStarEvent(event, targetType);
    }

    /**
     * For Premier, Channel, Group and User targets, the profile is resolved first. A TeamEvent is
     * dispatched only when the profile is non-null, and lookup failures are logged rather than
     * propagated. Any other target type dispatches nothing.
     */
    private void dispatchStarEvent(Event event, PinableTargetType targetType) {
        switch (targetType) {
            case Premier:
            case Channel:
            case Group: {
                compositeSubscription.add(
                        profileProvider.getProfile(event.target, targetType)
                                .subscribe(conversationProfile -> {
                                    if (conversationProfile != null) {
                                        eventController.dispatchTeamEvent(TeamEvent.create(event));
                                    }
                                }, err -> {
                                    logger.warn("error when get profile for id {}", event.target, err);
                                }));
                break;
            }
            case User: {
                compositeSubscription.add(
                        profileProvider.getProfile(event.target, targetType)
                                .subscribe(conversationProfile -> {
                                    if (conversationProfile != null) {
                                        eventController.dispatchTeamEvent(TeamEvent.create(event));
                                    }
                                }, err -> {
                                    logger.warn("error when get profile for id {}", event.target, err);
                                }));
                break;
            }
            default:
                break;
        }
    }

    public List<UserProfile> getCachedUsers() {
        return profileProvider.getCachedUsers();
    }

    public UserProfile getCachedUserById(long id) {
        return profileProvider.getCachedUserById(id);
    }

    public GroupProfile getCachedGroupById(long id) {
        return profileProvider.getCachedGroupById(id);
    }

    /**
     * Blocking variant of getUserById. It short-circuits for the current user so the shared
     * userProfile instance is returned rather than a cached copy.
     */
    public UserProfile getUserByIdBlocking(long id) {
        // the current user is returned directly
        if (id == userProfile.id) {
            return userProfile;
        }
        return profileProvider.getUserByIdBlocking(id);
    }

    public Observable<UserProfile> getUserById(long id) {
        // the current user is returned directly
        if (id == userProfile.id) {
            return Observable.just(userProfile);
        }
        return profileProvider.getUserById(id);
    }

    /**
     * Blocking lookups delegate straight to profileProvider; the Observable variants are async
     * counterparts with the same source.
     */
    public GroupProfile getGroupByIdBlocking(long id) {
        return profileProvider.getGroupByIdBlocking(id);
    }

    public Observable<GroupProfile> getGroupById(long id) {
        return profileProvider.getGroupById(id);
    }


    public List<GroupProfile> getGroupsBlocking(List<Long> ids) {
        return profileProvider.getProfilesBlocking(GroupProfile.class, ids);
    }

    public Observable<List<GroupProfile>> getGroups(List<Long> ids) {
        return profileProvider.getProfiles(GroupProfile.class, ids);
    }

    public Observable<List<UserProfile>> getUsers(List<Long> ids) {
        return profileProvider.getProfiles(UserProfile.class, ids);
    }

    /**
     * The map's only entry is the sync window, so the server receives the last event id recorded
     * at the previous wakeup.
     */
    @Override
    protected ImmutableMap<String, Object> createWakeupData() {
        return ImmutableMap.of("sync_window", syncWindow);
    }

    /**
     * Deferred, so nothing happens until subscribed. The wakeup reply is applied in order: the
     * channel is opened, last_event is stored, and the profile provider is initialised with the
     * reply and the current user. The chain then continues through WakeupTeamSessionFunc.
     */
    @Override
    protected Observable<TeamSession> createWakeupObservable() {
        return Observable.create(new Observable.OnSubscribe<TeamSession>() {
            @Override
            public void call(Subscriber<? super TeamSession> subscriber) {
                Observable<TeamSession> wakeupTeam = TeamSession.this.wakeup(adminChannel, res -> {
                    adminChannel.open();
                    // An absent or null last_event keeps the previous lastEventId. A non-numeric
                    // one stores SyncWindow.NO_EVENT through asLong's default.
                    if (res.hasNonNull("last_event")) {
                        syncWindow.lastEventId = res.get("last_event").asLong(SyncWindow.NO_EVENT);
                    }
                    profileProvider.init(res, userProfile);

                    return TeamSession.this;
                }).flatMap(new WakeupTeamSessionFunc(teamSessionProxy));

                // Values from the inner chain are discarded. The outer subscriber gets this
                // session exactly once after the chain completes, and errors are forwarded as they
                // occur.
                wakeupTeam.subscribe(teamSession -> {}, throwable -> subscriber.onError(throwable),
                        () -> {
                            subscriber.onNext(TeamSession.this);
                            subscriber.onCompleted();
                        });
            }
        });
    }

    public List<GroupProfile> getCachedGroups() {
        return profileProvider.getCachedGroups();
    }

    public Observable<ConversationProfile> getProfile(long targetId, PinableTargetType type) {
        return profileProvider.getProfile(targetId, type);
    }

    Observable<GroupProfile> fetchGroupProfile(long id) {
        return profileProvider.fetchGroupProfile(id);
    }

    /**
     * The condition string is sent unchanged under "cond", and the reply's "groups" array becomes
     * GroupProfile objects.
     */
    public Observable<List<GroupProfile>> fetchGroups(String condition) {
        final ImmutableMap<String, Object> req = ImmutableMap.of("cond", condition);
        return adminChannel.request(CommandType.GetGroups, req, res -> objectMapper.convertValue(res.get("groups"),
                objectMapper.getTypeFactory().constructCollectionType(List.class, GroupProfile.class)));
    }


    /**
     * The name must be non-empty or IllegalArgumentException is thrown before any request. desc
     * must be non-null because ImmutableMap rejects null values when build() runs.
     */
    public Observable<GroupProfile> createGroup(String name, long referenceMsgId, GroupType type, String desc) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
        final ImmutableMap.Builder<String, Object> requestBuilder = ImmutableMap.builder();
        // -1L means no reference message: the overload without a message id passes it, and
        // "ref_msg_id" is then left out of the request.
        if (referenceMsgId != -1L) {
            requestBuilder.put("ref_msg_id", referenceMsgId);
        }
        requestBuilder.put("group_name", name);
        // Sends the enum constant's name in lower case.
        requestBuilder.put("group_type", type.name().toLowerCase());
        requestBuilder.put("group_desc", desc);
        return adminChannel.request(CommandType.CreateGroup,
                requestBuilder.build(), res -> objectMapper.convertValue(res.get("group"),
                        GroupProfile.class));
    }

    public Observable<GroupProfile> createGroup(String name, GroupType type, String desc) {
        return createGroup(name, -1L, type, desc);
    }

    /**
     * Ids below 10000 are rejected with IllegalArgumentException. The reply body is ignored, and
     * the same profile instance is marked joined and returned.
     */
    public Observable<GroupProfile> joinGroup(GroupProfile profile) {
        Preconditions.checkArgument(profile.id >= 10000L, "not a valid group id");
        final ImmutableMap<String, Object> req = ImmutableMap.of("group_id", profile.id);
        return adminChannel.request(CommandType.JoinGroup, req, res -> {
            profile.isJoined = true;
            return profile;
        });
    }

    /**
     * Sends the whole profile. On success the argument itself is returned, not a copy parsed from
     * the server reply.
     */
    public Observable<GroupProfile> updateGroupProfile(GroupProfile profile) {
        Preconditions.checkNotNull(profile);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(profile.name));
        Preconditions.checkArgument(profile.id >= 10000L, "not a valid group id");
        final ImmutableMap<String, Object> req = ImmutableMap.of("group_id", profile.id,
                "profile", profile);
        return adminChannel.request(CommandType.UpdateGroupProfile, req, res -> profile);
    }

    /**
     * Same id rule as joinGroup. On success the passed group is flipped to not joined and
     * returned.
     */
    public Observable<GroupProfile> leaveGroup(GroupProfile group) {
        Preconditions.checkArgument(group.getTargetId() >= 10000L, "not a valid group id");
        ImmutableMap<String, Object> req = ImmutableMap.of("group_id", group.getTargetId());
        return adminChannel.request(CommandType.LeaveGroup, req, res -> {
            group.isJoined = false;
            return group;
        });
    }

    /**
     * Requires a non-null, non-empty member list. The ids are extracted synchronously, since the
     * list is already in memory, and on success the same members list is returned.
     */
    public Observable<ImmutableList<UserProfile>> inviteMembersToGroup(ImmutableList<UserProfile> members,
                                                                        Pinable group) {
        Preconditions.checkNotNull(members);
        Preconditions.checkArgument(members.size() >= 1);
        Preconditions.checkNotNull(group);

        List<Long> array = Observable.from(members).map(user -> user.id)
                .toList()
                .toBlocking()
                .first();
        ImmutableMap<String, Object> req = ImmutableMap.of("group_id", group.getTargetId(), "invitees", array);
        return adminChannel.request(CommandType.InviteUsers, req, res -> members);
    }

    public Observable<List<UserProfile>> getMembersOfGroup(Pinable group) {
        return getMembersOfGroup(CommandType.GetGroupMembers.value(), group);
    }

    /**
     * Two steps: the server returns only member ids, then profileProvider resolves them into
     * UserProfile objects, using its cache where it has them.
     */
    private Observable<List<UserProfile>> getMembersOfGroup(String type, Pinable group) {
        ImmutableMap<String, Object> req = ImmutableMap.of("group_id", group.getTargetId());
        Observable<List<Long>> idsObservable = adminChannel.request(type, req,
                    res -> objectMapper.convertValue(res.get("members"),
                        objectMapper.getTypeFactory().constructCollectionType(List.class, Long.class)));

        return idsObservable.flatMap(new Func1<List<Long>, Observable<List<UserProfile>>>() {
            @Override
            public Observable<List<UserProfile>> call(List<Long> ids) {
                return profileProvider.getProfiles(UserProfile.class, ids);
            }
        });
    }

    public Observable<Pinable> starConversation(Pinable conversation) {
        return doStarOrUnStar(conversation, CommandType.StarConversation);
    }

    public Observable<Pinable> unStarConversation(Pinable conversation) {
        return doStarOrUnStar(conversation, CommandType.UnStarConversation);
    }

    /**
     * Sends target and target_type and ignores the reply body, then resolves the profile. A
     * premier group yields a permission-denied error, and that check runs only after the server
     * request has completed. Otherwise isStarred is set, a local TeamEvent is dispatched and the
     * profile is emitted.
     */
    private Observable<Pinable> doStarOrUnStar(Pinable conversation, Valuable cmdType) {
        ImmutableMap<String, Object> req = ImmutableMap.of("target", conversation.getTargetId(),
                "target_type", conversation.getTargetType());
        return adminChannel.request(cmdType, req, res -> res)
                .flatMap(res -> getProfile(conversation.getTargetId(),
                        conversation.getTargetType()))
                .flatMap(new Func1<ConversationProfile, Observable<? extends ConversationProfile>>() {
                    @Override
                    public Observable<? extends ConversationProfile> call(ConversationProfile profile) {
                        Observable<? extends ConversationProfile> ret;
                        GroupProfile group = profile.asGroup();
                        if (group != null && group.isPremier()) {
                            ret = Observable.error(new MessagingException(MessagingException.GENERAL_PERMISSION_DENIED));
                        } else {
                            // true only for the star command; the Valuable is compared by
                            // reference against the CommandType constant.
                            profile.isStarred = (cmdType == CommandType.StarConversation);
                            handleStar(profile);
                            ret = Observable.just(profile);
                        }
                        return ret;
                    }
                });
    }

    /**
     * Dispatches through eventController, the same path the channel notification handlers use.
     */
    private void handleStar(ConversationProfile profile) {
        eventController.dispatchTeamEvent(createTeamEvent(profile.isStarred,
                profile.getTargetId(), profile.getTargetType()));
    }

    /**
     * Maps the boolean to STAR or UNSTAR together with the target id and type.
     */
    private TeamEvent createTeamEvent(boolean isStarred, long targetId, PinableTargetType targetType) {
        return new TeamEvent(isStarred ? TeamEvent.OperateType.STAR : TeamEvent.OperateType.UNSTAR, targetId, targetType);
    }

    public Observable<MessageRetrievalCallback> getMentions(long msgId, int count) {
        return getMessagesInternal(msgId, count, CommandType.GetMentions);
    }

    public Observable<MessageRetrievalCallback> getStarredMessages(long msgId, int count) {
        return getMessagesInternal(msgId, count, CommandType.GetStarredMessages);
    }

    /**
     * Mentions and starred messages share this path and differ only in the command; paging starts
     * at msgId and asks for count messages.
     */
    private Observable<MessageRetrievalCallback> getMessagesInternal(long msgId, int count, Valuable method) {
        return MessageHelpers.getMessages(adminChannel, null, objectMapper,
                msgId, count, method);
    }

    /**
     * The profile is copied into the shared userProfile only after the server accepts the update,
     * so a failed request leaves local state unchanged.
     */
    public Observable<UserProfile> updateUserProfile(UserProfile profile) {
        ImmutableMap<String, Object> req = ImmutableMap.of("profile", profile);
        return adminChannel.request(CommandType.UpdateUserProfile, req, res -> profile)
                .doOnNext(updated -> updateUserProfileInternal(updated));
    }

    final void updateUserProfileInternal(UserProfile newProfile) {
        userProfile.copyFrom(newProfile);
    }

    /**
     * Uploads the file first and sends the avatar request only after the upload emits. The reply's
     * "updated" value and the cloud key are written into the shared userProfile, which is then
     * returned.
     */
    public Observable<UserProfile> updateUserAvatar(ParcelFile avatarFile) {
        return fileManager.uploader().setParcelFile(avatarFile).upload()
                .flatMap(new Func1<CloudResponse, Observable<? extends UserProfile>>() {
                    @Override
                    public Observable<? extends UserProfile> call(final CloudResponse cloudResponse) {
                        ImmutableMap<String, Object> req = ImmutableMap.of("user_avatar", avatarFile);
                        return adminChannel.request(CommandType.UpdateUserAvatar, req, res -> {
                            userProfile.updatedTime = res.get("updated").asLong();
                            userProfile.avatar = cloudResponse.key;
                            return userProfile;
                        });
                    }
                });
    }

    /**
     * Varargs convenience that wraps the targets in a list and applies no mapping.
     */
    Observable<List<Conversation>> getConversation(Pinable... id) {
        return getConversation(Lists.newArrayList(id));
    }

    Observable<List<Conversation>> getConversation(List<Pinable> ids) {
        return getConversation(ids, new Func1<ConversationInfo, ConversationInfo>() {
            @Override
            public ConversationInfo call(ConversationInfo info) {
                return info;
            }
        });
    }

    private Observable<List<Conversation>> getConversation(List<Pinable> ids,
                                          final Func1<ConversationInfo, ConversationInfo> mapFunc) {
        // The Pinable list itself is serialised under "conversations", and the reply's
        // "conversations" array is read back as ConversationInfo.
        final Observable<List<ConversationInfo>> conversationList = adminChannel.request(CommandType.GetConversation,
                ImmutableMap.of("conversations", ids),
                res -> objectMapper.convertValue(res.get("conversations"),
                        objectMapper.getTypeFactory().constructCollectionType(List.class, ConversationInfo.class)));

        return conversationList
                .flatMap(infos -> Observable.from(infos))
                .map(mapFunc)
                .compose(conversationTransformer);
    }

    /**
     * Returns a snapshot copy, so later star or unstar notifications do not change a list already
     * handed out.
     */
    public Observable<List<Conversation>> getPinnedConversations() {
        return Observable.just(ImmutableList.copyOf(pinnedConversations));
    }

    /**
     * Loads the pinned conversations and keeps them in pinnedConversations.
     */
    private Observable<List<Conversation>> getPinnedConversationsInternal() {
        // Targets come from profileProvider.getPinnedItems(). Each returned profile is forced to
        // starred, and groups also to joined, before conversationTransformer runs.
        return getConversation(profileProvider.getPinnedItems(), info -> {
            info.profile.isStarred = true;
            if (info.profile instanceof GroupProfile) {
                ((GroupProfile) info.profile).isJoined = true;
            }
            return info;
        }).map(items -> {
            // Clearing then adding replaces the whole pinned list, and only when the returned
            // Observable is subscribed and emits.
            pinnedConversations.clear();
            pinnedConversations.addAll(items);
            return items;
        });
    }

    /**
     * Pages by loadContext.position and pageSize. Infos without a message are dropped before
     * joined-marking and conversation building, so a page can yield fewer entries than pageSize.
     */
    public Observable<List<Conversation>> getRecentConversationsInternal(ConversationLoadContext loadContext) {
        final Observable<List<ConversationInfo>> conversationList = adminChannel.request(
                CommandType.GetConversations,
                ImmutableMap.of("msg_id", loadContext.position,
                    "count", loadContext.pageSize), res -> {
                    List<ConversationInfo> conversationInfoList = objectMapper.convertValue(res.get("conversations"),
                            objectMapper.getTypeFactory().constructCollectionType(List.class, ConversationInfo.class));
                    List<ConversationInfo> conversationInfoList1 = Observable.from(conversationInfoList).filter(info -> info.message != null)
                            .toList().toBlocking().first();
                    return conversationInfoList1;
                });
        return conversationList.flatMap(Observable::from)
                .compose(conversationInfoTransformer)
                .compose(conversationTransformer);
    }

    Observable<List<Conversation>> getAllConversationsInternal() {
        // concat subscribes to loadMoreConversations only after the pinned load completes, so the
        // pinned list is always emitted first, followed by the message session's list.
        return Observable.concat(getPinnedConversationsInternal(),
                teamSessionProxy.getMessageSession().loadMoreConversations());
    }

    /**
     * Searches the whole team; paging values are passed through unchanged.
     */
    public Observable<SearchResult<ConversationProfile>> searchTeamMembers(
            String keywords, int pageNumber, int pageSize) {
        ImmutableMap<String, Object> req = ImmutableMap.of("keywords", keywords,
                "page_number", pageNumber,
                "page_size", pageSize);
        return adminChannel.request(CommandType.SearchTeamMembers, req, searchMemberTransformer);
    }

    public Observable<SearchResult<ConversationProfile>> searchGroupMembers(
            String keywords, int pageNumber, int pageSize, long groupId, boolean isInside) {
        // isInside selects "join" or "unjoin" as the relation, narrowing results by membership of
        // groupId.
        ImmutableMap<String, Object> req = ImmutableMap.of("keywords", keywords,
                "page_number", pageNumber,
                "page_size", pageSize,
                "group_id", groupId,
                "relation", isInside ? "join" : "unjoin");
        return adminChannel.request(CommandType.SearchTeamMembers, req, searchMemberTransformer);
    }

    /**
     * Zero counts are left out of the request, while "including_msg_id" is always sent. For
     * example, beforeCount 5 with the other counts at 0 sends only msg_id, before_count and
     * including_msg_id.
     */
    public Observable<ContextMessageResult> getContextMessages(ContextMessageOptions options) {
        ImmutableMap.Builder<String, Object> reqBuilder = ImmutableMap.builder();
        reqBuilder.put("msg_id", options.msgId);
        if (options.contextCount != 0) {
            reqBuilder.put("context_count", options.contextCount);
        }
        if (options.beforeCount != 0) {
            reqBuilder.put("before_count", options.beforeCount);
        }
        if (options.afterCount != 0) {
            reqBuilder.put("after_count", options.afterCount);
        }
        reqBuilder.put("including_msg_id", options.includingCurrentMsg);

        return adminChannel.request(CommandType.GetContextMessages, reqBuilder.build(), res -> {
            ImmutableList<Message> messages = objectMapper.convertValue(res.get("messages"),
                    objectMapper.getTypeFactory()
                    .constructCollectionType(ImmutableList.class, Message.class));
            // asLong(0) yields 0 for a non-numeric value, but the field itself must be present or
            // get returns null and this line throws.
            long leadingMsgId = res.get("leading_msg_id").asLong(0);
            long trailingMsgId = res.get("trailing_msg_id").asLong(0);

            // Captures the already parsed values, so the result is an immutable view of one reply.
            return new ContextMessageResult() {
                @Override
                public long leadingMsgId() {
                    return leadingMsgId;
                }

                @Override
                public long trailingMsgId() {
                    return trailingMsgId;
                }

                @Override
                public ImmutableList<Message> messages() {
                    return messages;
                }
            };
        });
    }

    public Observable<SearchResult<Message>> searchMessages(String keywords, int pageNumber, int pageSize) {
        ImmutableMap<String, Object> req = ImmutableMap.of("keywords", keywords,
                "page_number", pageNumber,
                "page_size", pageSize);
        // Same result shape as the member search, read from "total" and "messages".
        return adminChannel.request(CommandType.SearchTeamMessages, req, res -> {
            SearchResult<Message> result = new SearchResult<>();
            result.total = res.get("total").asInt();
            result.items = objectMapper.convertValue(res.get("messages"),
                    objectMapper.getTypeFactory().constructCollectionType(List.class, Message.class));
            return result;
        });
    }

    public Observable<SearchResult<ConversationProfile>> searchGroups(String keywords, int pageNumber,
                                                             int pageSize, String relation) {
        ImmutableMap<String, Object> req = ImmutableMap.of("keywords", keywords,
                "relation", relation,
                "page_number", pageNumber,
                "page_size", pageSize);
        // Groups are parsed as GroupProfile but exposed as ConversationProfile items; the relation
        // string is passed through unchanged.
        return adminChannel.request(CommandType.SearchGroups, req, res -> {
            SearchResult<ConversationProfile> result = new SearchResult<>();
            result.total = res.get("total").asInt();
            result.items = objectMapper.convertValue(res.get("groups"),
                    objectMapper.getTypeFactory().constructCollectionType(List.class, GroupProfile.class));
            return result;
        });
    }

    public Observable<SearchResult<ConversationInfo>> searchConversations(String keywords, int pageNumber, int pageSize) {
        ImmutableMap<String, Object> req = ImmutableMap.of("keywords", keywords,
                "page_number", pageNumber,
                "page_size", pageSize);
        // Returns raw ConversationInfo objects without building Conversation instances or touching
        // profileProvider.
        return adminChannel.request(CommandType.SearchConversations, req, res -> {
            SearchResult<ConversationInfo> result = new SearchResult<>();
            result.total = res.get("total").asInt();
            result.items = objectMapper.convertValue(res.get("conversations"),
                    objectMapper.getTypeFactory().constructCollectionType(List.class, ConversationInfo.class));
            return result;
        });
    }

    /**
     * After the base dispose, all tracked subscriptions are cleared, the channel is removed from
     * the host by id, and then the file, presence and proxy parts are disposed.
     */
    @Override
    public void dispose() {
        super.dispose();
        compositeSubscription.clear();
        host.disposeChannel(adminChannel.getChannelId());
        fileManager.dispose();
        presenceManager.dispose();
        teamSessionProxy.dispose();
    }

    /**
     * Closes the channel and the sub-parts but neither clears subscriptions nor removes the
     * channel from the host; dispose does both.
     */
    @Override
    public void close() {
        super.close();
        adminChannel.close();
        fileManager.close();
        presenceManager.close();
        teamSessionProxy.close();
    }
}

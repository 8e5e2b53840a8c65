/*
 * Keeps an in-memory sorted set of user and group profiles, plus a list of pinned items, and
 * answers profile lookups from that cache before asking the server over the JSON channel.
 * Single-id lookups concatenate a cache observable with a deferred remote fetch and take the first
 * item, so the server is only asked when the cache emits nothing. Batch lookups split the
 * requested ids into cached and missing ones and request only the missing ones. They then add the
 * fetched profiles to the cache and return both halves together. init seeds the cache with the
 * current user and loads the starred items from the wakeup data.
 */
package com.valnonix.slim.im.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.PinableItem;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.Valuable;
import com.valnonix.slim.common.models.im.CommandType;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.core.protocol.Channel;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;

import rx.Observable;
import rx.functions.Func1;

public class ProfileProvider {

    @Inject
    @Named("Profile")
    protected Logger logger;

    @Inject
    protected ObjectMapper objectMapper;

    private final Channel<JsonNode> channel;
    private final List<Pinable> pinableItems;
    /**
     * A TreeSet decides duplicates by ConversationProfile ordering, not equals, and
     * Sets.newTreeSet needs the elements to be Comparable.
     */
    private final Set<ConversationProfile> cachedProfiles;

    ProfileProvider(Channel<JsonNode> channel) {
        this.channel = channel;
        pinableItems = Lists.newArrayList();
        cachedProfiles = Sets.newTreeSet();
        // logger and objectMapper are injected here, so they stay null until this line runs, and
        // init and every fetch depend on them.
        ImCore.Initializer.get().inject(this);
    }

    void init(JsonNode wakeupData, UserProfile myProfile) {
        cachedProfiles.add(myProfile);
        // The pinned list is replaced only when the key is present and non-null; otherwise the
        // previous items are kept.
        if (wakeupData.hasNonNull("starred")) {
            List<PinableItem> items = objectMapper.convertValue(wakeupData.get("starred"), objectMapper.
                    getTypeFactory().constructCollectionType(List.class, PinableItem.class));
            pinableItems.clear();
            pinableItems.addAll(items);
        }
    }

    /**
     * Returns the live field, so callers see later changes made by init.
     */
    List<Pinable> getPinnedItems() {
        return pinableItems;
    }

    boolean addProfile(ConversationProfile profile) {
        // Returns false when an equal-ordering profile is already cached, and that existing entry
        // is kept rather than replaced.
        return cachedProfiles.add(profile);
    }

    /**
     * Removes at most one group profile with this id; a user profile with the same id is left in
     * place.
     */
    boolean removeGroup(long groupId) {
        boolean result = false;
        for (Iterator<ConversationProfile> iterator = cachedProfiles.iterator(); iterator.hasNext();) {
            ConversationProfile profile = iterator.next();
            if (profile instanceof GroupProfile && profile.id == groupId) {
                iterator.remove();
                result = true;
                break;
            }
        }
        return result;
    }

    UserProfile getUserByIdBlocking(final long userId) {
        logger.info("getUserById: {}", userId);
        // defer keeps the server request from being built unless the cache emits nothing, and
        // take(1) stops after a cached hit. This blocks the caller and yields null when the fetch
        // fails or finds nothing.
        return getCachedUserObservable(uf -> uf.id == userId)
                .concatWith(Observable.defer(() -> getUserObservable(userId))).take(1).
                finallyDo(() -> logger.info("getUserById: {} completed!", userId)).
                toBlocking().firstOrDefault(null);
    }

    Observable<UserProfile> getUserById(final long userId) {
        return getCachedUserObservable(uf -> uf.id == userId).
                concatWith(Observable.defer(() -> getUserObservable(userId))).take(1);
    }

    GroupProfile getGroupByIdBlocking(final long groupId) {
        logger.info("getGroupById: {}", groupId);
        return getCachedGroupObservable(groupProfile -> groupProfile.id == groupId).
                concatWith(Observable.defer(() -> getGroupObservable(groupId))).take(1).
                finallyDo(() -> logger.info("getGroupById: {} completed!", groupId)).
                toBlocking().firstOrDefault(null);
    }

    Observable<GroupProfile> getGroupById(final long groupId) {
        return getCachedGroupObservable(groupProfile -> groupProfile.id == groupId).
                concatWith(Observable.defer(() -> getGroupObservable(groupId))).take(1);
    }

    private Observable<UserProfile> getCachedUserObservable(Func1<? super UserProfile, Boolean> filter) {
        return Observable.from(cachedProfiles).ofType(UserProfile.class).filter(filter);
    }

    private Observable<GroupProfile> getCachedGroupObservable(Func1<? super GroupProfile, Boolean> filter) {
        return Observable.from(cachedProfiles).ofType(GroupProfile.class).filter(filter);
    }

    /**
     * An empty result list is mapped to null, so subscribers can receive a null element.
     */
    Observable<UserProfile> getUserObservable(long userId) {
        return getProfiles(UserProfile.class, userId).
                map(profiles -> profiles.size() > 0 ? profiles.get(0) : null);
    }

    Observable<GroupProfile> getGroupObservable(long groupId) {
        return getProfiles(GroupProfile.class, groupId).
                map(profiles -> profiles.size() > 0 ? profiles.get(0) : null);
    }

    <T extends ConversationProfile> Observable<List<T>> getProfiles(Class<T> typeClass, List<Long> idList) {
        return Observable.create(subscriber -> {
            // The TreeSet also drops duplicate ids, so [5, 3, 5] becomes {3, 5}. Later steps
            // remove cached ids from this set, leaving only the ids to query.
            Set<Long> idListToQuery = Sets.newTreeSet(idList);
            List<ConversationProfile> clone = Lists.newArrayList(cachedProfiles);
            final List<T> returnList = Lists.newArrayListWithCapacity(idList.size());
            // The map step has a side effect: it collects the cached matches into returnList and
            // emits only their ids.
            List<Long> ids = Observable.from(clone).ofType(typeClass).filter(uf -> idListToQuery.contains(uf.id)).
                    map(uf -> {
                        returnList.add(uf);
                        return uf.id;
                    }).toList().toBlocking().firstOrDefault(Lists.newArrayListWithCapacity(1));
            Set<Long> idSet = Sets.newTreeSet(ids);
            // For example, a request for {3, 5, 9} with 3 and 9 cached gives the intersection {3,
            // 9}, and idListToQuery shrinks to {5}.
            Sets.SetView<Long> intersect = Sets.intersection(idListToQuery, idSet);
            if (intersect.size() > 0) {
                for (Iterator<Long> iterator = idListToQuery.iterator(); iterator.hasNext();) {
                    Long id = iterator.next();
                    if (intersect.contains(id)) {
                        iterator.remove();
                    }
                }
            }
            // When every id was found in the cache, the cached list is emitted without a network
            // call.
            if (idListToQuery.size() == 0) {
                subscriber.onNext(returnList);
                subscriber.onCompleted();
            } else {
                final Valuable commandType;
                final String key;
                // Any class other than UserProfile is sent as a group request.
                if (typeClass == UserProfile.class) {
                    commandType = CommandType.GetUserProfiles;
                    key = "users";
                } else {
                    commandType = CommandType.GetGroupProfiles;
                    key = "groups";
                }
                channel.request(commandType, ImmutableMap.of(key, idListToQuery), res -> {
                    JsonNode profiles = res.get("profiles");
                    List<T> models = objectMapper.convertValue(profiles, objectMapper.
                            getTypeFactory().constructCollectionType(List.class, typeClass));
                    // Fetched profiles enter the cache before the merge. The result lists fetched
                    // entries first, then cached ones, so the example above yields [5, 3, 9] in
                    // that order.
                    cachedProfiles.addAll(models);
                    models.addAll(returnList);
                    return models;
                }).onErrorResumeNext((throwable) -> {
                    logger.warn("error when get profile for : {}, ignore it! -> ", idListToQuery, throwable);
                    return returnList.isEmpty() ? Observable.<List<T>>empty() : Observable.just(returnList);
                }).subscribe(subscriber);
            }
        });
    }

    <T extends ConversationProfile> Observable<List<T>> getProfiles(Class<T> typeClass, Long... profileIds) {
        return getProfiles(typeClass, Lists.newArrayList(profileIds));
    }

    <T extends ConversationProfile> List<T> getProfilesBlocking(Class<T> typeClass, List<Long> idList) {
        // The empty-list default covers the case where getProfiles completes without emitting.
        return getProfiles(typeClass, idList).toBlocking().firstOrDefault(Lists.newArrayList());
    }

    /**
     * Always goes to the server, skipping the cache and not storing the result. It emits null when
     * no profile comes back.
     */
    Observable<GroupProfile> fetchGroupProfile(long groupId) {
        return channel.request(
                CommandType.GetGroupProfiles,
                ImmutableMap.of("groups", Lists.newArrayList(groupId)), res -> {
                    List<GroupProfile> groups = objectMapper.
                            convertValue(res.get("profiles"), objectMapper.
                                    getTypeFactory().constructCollectionType(List.class, GroupProfile.class));
                    return groups.size() == 0 ? null : groups.get(0);
                });
    }

    List<UserProfile> getCachedUsers() {
        return Observable.from(cachedProfiles).ofType(UserProfile.class).toList().toBlocking().firstOrDefault(Lists.newArrayList());
    }

    UserProfile getCachedUserById(long userId) {
        // firstOrDefault with a predicate returns null when no cached user has this id.
        return Observable.from(cachedProfiles).ofType(UserProfile.class).toBlocking().firstOrDefault(null, input -> input.id == userId);
    }

    List<GroupProfile> getCachedGroups() {
        return Observable.from(cachedProfiles).ofType(GroupProfile.class).toList().toBlocking().firstOrDefault(Lists.newArrayList());
    }

    GroupProfile getCachedGroupById(long groupId) {
        return Observable.from(cachedProfiles).ofType(GroupProfile.class).toBlocking().firstOrDefault(null, input -> input.id == groupId);
    }

    Observable<ConversationProfile> getProfile(long targetId, PinableTargetType targetType) {
        final Observable<ConversationProfile> result;
        // Group, Channel and Premier targets all resolve through the group lookup, and any other
        // type gives an empty observable.
        switch (targetType) {
            case Group:
            case Channel:
            case Premier:
                result = getGroupById(targetId).cast(ConversationProfile.class);
                break;
            case User:
                result = getUserById(targetId).cast(ConversationProfile.class);
                break;
            default:
                result = Observable.empty();
        }
        return result;
    }
}

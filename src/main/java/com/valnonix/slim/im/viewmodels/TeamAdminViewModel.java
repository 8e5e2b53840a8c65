package com.valnonix.slim.im.viewmodels;

import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.GroupType;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationContext;
import com.google.common.collect.ImmutableList;

import java.util.Comparator;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Group and profile administration of a team. Results that callers bind straight to views
 * (profiles, star) are delivered on the main thread; the others are left to the caller.
 */
public class TeamAdminViewModel extends ReactiveViewModel {

    public static final Comparator<ConversationProfile> PROFILE_NAME_COMPARATOR = new ProfileComparator();

    // the groups the current user has joined, as in the "relation" of a group search
    private static final String JOINED_GROUPS = "join";

    protected final TeamSession teamSession;

    public TeamAdminViewModel(TeamSession teamSession) {
        this.teamSession = teamSession;
    }

    /**
     * Every call hands its Observable to the caller, who holds the subscription, so there is
     * nothing to start or release here.
     */
    @Override
    public void subscribe() {
    }

    @Override
    public void unSubscribe() {
    }

    /**
     * Emits one list, sorted by name.
     */
    public Observable<List<GroupProfile>> getGroups() {
        return teamSession.fetchGroups(JOINED_GROUPS)
                .flatMap(groups -> Observable.from(groups))
                .toSortedList(PROFILE_NAME_COMPARATOR::compare);
    }

    public Observable<ConversationProfile> getProfile(long targetId, PinableTargetType targetType) {
        return teamSession.getProfile(targetId, targetType)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * A user the server does not know comes back as null from the session and is dropped here.
     */
    public Observable<UserProfile> getUserProfile(long userId) {
        return teamSession.getUserById(userId)
                .filter(user -> user != null)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<GroupProfile> leaveGroup(GroupProfile group) {
        return teamSession.leaveGroup(group);
    }

    public Observable<GroupProfile> updateGroupProfile(GroupProfile profile) {
        return teamSession.updateGroupProfile(profile);
    }

    public Observable<Pinable> starOrUnStarConversation(ConversationContext context) {
        Observable<Pinable> result;
        // Toggles the star according to the conversation's current state.
        if (!context.isPinned()) {
            result = teamSession.starConversation(context);
        } else {
            result = teamSession.unStarConversation(context);
        }

        return result.observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Creates the group (referenceMsgId -1 for none), then invites the chosen members into it; the
     * created group is emitted once both are done.
     */
    public Observable<GroupProfile> createGroup(long referenceMsgId, String name, GroupType type,
                                                String desc, List<UserProfile> invitees) {
        return teamSession.createGroup(name, referenceMsgId, type, desc)
                .flatMap(group -> invitees == null || invitees.isEmpty()
                        ? Observable.just(group)
                        : teamSession.inviteMembersToGroup(ImmutableList.copyOf(invitees), group)
                                .map(members -> group));
    }
}

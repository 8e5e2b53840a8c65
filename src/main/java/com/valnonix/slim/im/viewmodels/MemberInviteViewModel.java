/*
 * Adds invite handling to a search screen: selected users are either invited to a group
 * conversation through the team session or, when no conversation was given, handed back unchanged.
 * Each invite pushes an Observable into a BehaviorSubject, and inviteObservable flattens the
 * latest one on the main thread, so a late subscriber still gets the last result.
 */
package com.valnonix.slim.im.viewmodels;

import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationContext;
import com.valnonix.slim.im.viewmodels.search.SearchViewModel;
import com.google.common.collect.ImmutableList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

public class MemberInviteViewModel extends SearchViewModel {

    /**
     * Null when built with the team-only constructor; invite checks it to decide whether a server
     * call is made.
     */
    public final Pinable conversationProfile;

    private final BehaviorSubject<Observable<ImmutableList<UserProfile>>> inviteSubject = BehaviorSubject.create();

    public MemberInviteViewModel(TeamSession team) {
        super(team);
        conversationProfile = null;
    }

    public MemberInviteViewModel(TeamSession teamSession, ConversationContext context) {
        super(teamSession);
        conversationProfile = context;
    }

    public void invite(ImmutableList<UserProfile> members) {
        // An empty selection emits an empty list without calling the session, even when a
        // conversation is set.
        if (members.size() == 0) {
            ImmutableList<UserProfile> empty = ImmutableList.of();
            inviteSubject.onNext(Observable.just(empty));
        } else if (conversationProfile != null) {
            inviteSubject.onNext(inviteMembersToGroup(members, conversationProfile));
        } else {
            inviteSubject.onNext(Observable.just(members));
        }
    }

    private Observable<ImmutableList<UserProfile>> inviteMembersToGroup(ImmutableList<UserProfile> users, Pinable conversationProfile) {
        return teamSession.inviteMembersToGroup(users, conversationProfile);
    }

    public Observable<ImmutableList<UserProfile>> inviteObservable() {
        // switchOnNext drops a still-running invite when a newer one is pushed, so only the latest
        // result is emitted.
        return Observable.switchOnNext(inviteSubject).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void subscribe() {
    }

    @Override
    public void unSubscribe() {
        inviteSubject.onCompleted();
    }
}

/*
 * Builds a one-shot list of the team's cached user profiles for display, leaving out the signed-in
 * user's own profile and ordering the rest with the inherited name comparator. The cache is read
 * when getUsers is called, and subscribe and unSubscribe hold nothing.
 */
package com.valnonix.slim.im.viewmodels;

import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.im.core.TeamSession;

import java.util.List;

import rx.Observable;

public class UserListViewModel extends TeamAdminViewModel {

    public UserListViewModel(TeamSession teamSession) {
        super(teamSession);
    }

    @Override
    public void subscribe() {

    }

    @Override
    public void unSubscribe() {

    }

    public Observable<List<UserProfile>> getUsers() {
        // All cached users except the current one, sorted by name
        return Observable.from(teamSession.getCachedUsers())
                .filter(user -> user.id != teamSession.getProfile().userId)
                .toSortedList(PROFILE_NAME_COMPARATOR::compare);
    }
}

package com.valnonix.slim.im.core;

import rx.Observable;
import rx.functions.Func1;

/**
 * Rx function that wakes up the team session proxy and then emits the given team session.
 */
class WakeupTeamSessionFunc implements Func1<TeamSession, Observable<TeamSession>> {
    private final TeamSessionProxy teamSessionProxy;

    WakeupTeamSessionFunc(TeamSessionProxy teamSessionProxy) {
        this.teamSessionProxy = teamSessionProxy;
    }

    @Override
    public Observable<TeamSession> call(TeamSession teamSession) {
        // Each item from wakeup() is replaced by the given session, so wakeup errors or an empty
        // completion pass through unchanged.
        return teamSessionProxy.wakeup().map(proxy -> teamSession);
    }
}

package com.valnonix.slim.im.di;

import com.valnonix.slim.im.core.SessionManager;
import com.valnonix.slim.im.core.di.ImCore;

import dagger.Provides;

import rx.Observable;

@dagger.Module
public final class SessionModule {

    /**
     * Unscoped: each injection asks ImCore's session manager for its status stream again.
     */
    @Provides Observable<SessionManager.SessionStatus> provideSessionStatusObservable() {
        return ImCore.Initializer.get().sessionManager().sessionStatusChange();
    }

}

/*
 * Base for view models: its constructor injects sessionStatusObservable from the app component, so
 * the field is set before a subclass constructor body runs.
 */
package com.valnonix.slim.im.viewmodels;

import com.valnonix.slim.im.core.SessionManager;
import com.valnonix.slim.im.di.SlimIM;

import javax.inject.Inject;

import rx.Observable;

public abstract class ReactiveViewModel {

    @Inject
    protected Observable<SessionManager.SessionStatus> sessionStatusObservable;

    protected ReactiveViewModel() {
        SlimIM.Initializer.init()
                .inject(this);
    }

    public abstract void subscribe();
    public abstract void unSubscribe();
}

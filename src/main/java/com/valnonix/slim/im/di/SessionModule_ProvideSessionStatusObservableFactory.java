package com.valnonix.slim.im.di;

import com.valnonix.slim.im.core.SessionManager;

import dagger.internal.Factory;

import rx.Observable;

/**
 * Unscoped: each get() calls the module, so every injected activity and view model makes its own
 * lookup. A null result throws below.
 */
public final class SessionModule_ProvideSessionStatusObservableFactory implements Factory<Observable<SessionManager.SessionStatus>> {
  private final SessionModule module;

  public SessionModule_ProvideSessionStatusObservableFactory(SessionModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Observable<SessionManager.SessionStatus> get() {
    Observable<SessionManager.SessionStatus> provided = module.provideSessionStatusObservable();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Observable<SessionManager.SessionStatus>> create(SessionModule module) {
    return new SessionModule_ProvideSessionStatusObservableFactory(module);
  }
}

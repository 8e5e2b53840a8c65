/*
 * Fills ReactiveViewModel's sessionStatusObservable from a provider, writing the protected field
 * directly because both classes share a package.
 */
package com.valnonix.slim.im.viewmodels;

import com.valnonix.slim.im.core.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import rx.Observable;

public final class ReactiveViewModel_MembersInjector
    implements MembersInjector<ReactiveViewModel> {
  private final Provider<Observable<SessionManager.SessionStatus>>
      sessionStatusObservableProvider;

  public ReactiveViewModel_MembersInjector(
      Provider<Observable<SessionManager.SessionStatus>>
          sessionStatusObservableProvider) {
    // Checked only when Java assertions are enabled.
    assert sessionStatusObservableProvider != null;
    this.sessionStatusObservableProvider = sessionStatusObservableProvider;
  }

  @Override
  public void injectMembers(ReactiveViewModel instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Calls the provider on each injection, so each instance gets whatever the provider returns at
    // that moment.
    instance.sessionStatusObservable = sessionStatusObservableProvider.get();
  }

  /**
   * Static factory with the same effect as the constructor.
   */
  public static MembersInjector<ReactiveViewModel> create(
      Provider<Observable<SessionManager.SessionStatus>>
          sessionStatusObservableProvider) {
    return new ReactiveViewModel_MembersInjector(sessionStatusObservableProvider);
  }
}

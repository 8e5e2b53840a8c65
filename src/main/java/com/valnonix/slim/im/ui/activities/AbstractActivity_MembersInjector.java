package com.valnonix.slim.im.ui.activities;

import com.valnonix.slim.commonui.BaseActivity;
import com.valnonix.slim.im.core.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import rx.Observable;

/**
 * Writes AbstractActivity's protected field directly, so it stays in the same package.
 */
public final class AbstractActivity_MembersInjector implements MembersInjector<AbstractActivity> {
  private final MembersInjector<BaseActivity> supertypeInjector;
  private final Provider<Observable<SessionManager.SessionStatus>> sessionStatusObservableProvider;

  public AbstractActivity_MembersInjector(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<Observable<SessionManager.SessionStatus>> sessionStatusObservableProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert sessionStatusObservableProvider != null;
    this.sessionStatusObservableProvider = sessionStatusObservableProvider;
  }

  @Override
  public void injectMembers(AbstractActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.sessionStatusObservable = sessionStatusObservableProvider.get();
  }

  public static MembersInjector<AbstractActivity> create(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<Observable<SessionManager.SessionStatus>> sessionStatusObservableProvider) {
    return new AbstractActivity_MembersInjector(supertypeInjector, sessionStatusObservableProvider);
  }
}

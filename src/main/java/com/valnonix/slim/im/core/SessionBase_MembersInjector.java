/*
 * Sets only the logger field declared on SessionBase; the MailboxSession and MessageSession
 * injectors call it before filling their own fields.
 */
package com.valnonix.slim.im.core;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.slf4j.Logger;

public final class SessionBase_MembersInjector<T extends SessionBase> implements MembersInjector<SessionBase<T>> {
  private final Provider<Logger> loggerProvider;

  public SessionBase_MembersInjector(
      Provider<Logger> loggerProvider) {
    assert loggerProvider != null;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public void injectMembers(SessionBase<T> instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The field is package-private, which lets this injector in the same package write it
    // directly.
    instance.logger = loggerProvider.get();
  }

  public static <T extends SessionBase> MembersInjector<SessionBase<T>> create(
      Provider<Logger> loggerProvider) {
    return new SessionBase_MembersInjector<>(loggerProvider);
  }
}

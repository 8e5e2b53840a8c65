/*
 * Sets SessionManager's logger field from a Logger provider. create wraps the provider, and
 * injectMembers reads a value from it on each call.
 */
package com.valnonix.slim.im.core;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.slf4j.Logger;

public final class SessionManager_MembersInjector implements MembersInjector<SessionManager> {
  private final Provider<Logger> loggerProvider;

  public SessionManager_MembersInjector(Provider<Logger> loggerProvider) {
    // The assert only checks when JVM assertions are enabled.
    assert loggerProvider != null;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public void injectMembers(SessionManager instance) {
    // A null instance is rejected before the provider is read.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.logger = loggerProvider.get();
  }

  public static MembersInjector<SessionManager> create(Provider<Logger> loggerProvider) {
    return new SessionManager_MembersInjector(loggerProvider);
  }
}

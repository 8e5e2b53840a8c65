/*
 * Fills Host's logger field from a Provider<Logger>; create() is a static factory for the same
 * injector.
 */
package com.valnonix.slim.im.core.protocol;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.slf4j.Logger;

public final class Host_MembersInjector implements MembersInjector<Host> {
  private final Provider<Logger> loggerProvider;

  public Host_MembersInjector(Provider<Logger> loggerProvider) {
    assert loggerProvider != null;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public void injectMembers(Host instance) {
    // A null host fails before the provider is asked for a logger.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.logger = loggerProvider.get();
  }

  public static MembersInjector<Host> create(
      Provider<Logger> loggerProvider) {
    return new Host_MembersInjector(loggerProvider);
  }
}

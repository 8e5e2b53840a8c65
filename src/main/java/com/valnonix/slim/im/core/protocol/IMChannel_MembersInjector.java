/*
 * Sets IMChannel's logger from a Provider whenever injectMembers runs, rejecting a null instance
 * with NullPointerException.
 */
package com.valnonix.slim.im.core.protocol;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.slf4j.Logger;

public final class IMChannel_MembersInjector implements MembersInjector<IMChannel> {
  private final Provider<Logger> loggerProvider;

  public IMChannel_MembersInjector(Provider<Logger> loggerProvider) {  
    assert loggerProvider != null;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public void injectMembers(IMChannel instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injection asks the provider for a Logger again.
    instance.logger = loggerProvider.get();
  }

  public static MembersInjector<IMChannel> create(Provider<Logger> loggerProvider) {  
    return new IMChannel_MembersInjector(loggerProvider);
  }
}

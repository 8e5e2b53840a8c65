/*
 * Sets the host, object mapper and logger fields of a PresenceManager from one provider each, with
 * no supertype step since PresenceManager extends no injectable base.
 */
package com.valnonix.slim.im.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.im.core.protocol.Host;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.slf4j.Logger;

public final class PresenceManager_MembersInjector implements MembersInjector<PresenceManager> {
  private final Provider<Host> hostProvider;
  private final Provider<ObjectMapper> objectMapperProvider;
  private final Provider<Logger> loggerProvider;

  public PresenceManager_MembersInjector(
      Provider<Host> hostProvider,
      Provider<ObjectMapper> objectMapperProvider,
      Provider<Logger> loggerProvider) {
    // Each check runs only with assertions enabled; create builds the same object as this
    // constructor.
    assert hostProvider != null;
    this.hostProvider = hostProvider;
    assert objectMapperProvider != null;
    this.objectMapperProvider = objectMapperProvider;
    assert loggerProvider != null;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public void injectMembers(PresenceManager instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each get is called once per injection; whether the instance is shared depends on the
    // provider's binding.
    instance.host = hostProvider.get();
    instance.objectMapper = objectMapperProvider.get();
    instance.logger = loggerProvider.get();
  }

  public static MembersInjector<PresenceManager> create(
      Provider<Host> hostProvider,
      Provider<ObjectMapper> objectMapperProvider,
      Provider<Logger> loggerProvider) {
    return new PresenceManager_MembersInjector(hostProvider, objectMapperProvider, loggerProvider);
  }
}

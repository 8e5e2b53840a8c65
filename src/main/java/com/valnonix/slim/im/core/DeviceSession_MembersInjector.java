/*
 * Fills DeviceSession's injected fields. It first runs the SessionBase injector, then assigns
 * objectMapper and logger from their providers, calling each provider once per injectMembers call.
 * The asserts only check the providers for null when assertions are enabled.
 */
package com.valnonix.slim.im.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.slf4j.Logger;

public final class DeviceSession_MembersInjector implements MembersInjector<DeviceSession> {
  private final MembersInjector<SessionBase<DeviceSession>> supertypeInjector;
  private final Provider<ObjectMapper> objectMapperProvider;
  private final Provider<Logger> loggerProvider;

  public DeviceSession_MembersInjector(
      MembersInjector<SessionBase<DeviceSession>> supertypeInjector,
      Provider<ObjectMapper> objectMapperProvider,
      Provider<Logger> loggerProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert objectMapperProvider != null;
    this.objectMapperProvider = objectMapperProvider;
    assert loggerProvider != null;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public void injectMembers(DeviceSession instance) {
    // A null instance fails fast with an explicit message.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base-class fields are injected before the subclass's own fields.
    supertypeInjector.injectMembers(instance);
    instance.objectMapper = objectMapperProvider.get();
    instance.logger = loggerProvider.get();
  }

  public static MembersInjector<DeviceSession> create(
      MembersInjector<SessionBase<DeviceSession>> supertypeInjector,
      Provider<ObjectMapper> objectMapperProvider,
      Provider<Logger> loggerProvider) {
    return new DeviceSession_MembersInjector(supertypeInjector, objectMapperProvider, loggerProvider);
  }
}

/*
 * TeamSession_MembersInjector fills a TeamSession's injectable fields from five providers: host,
 * object mapper, logger, device session and event controller. It also runs the SessionBase
 * injector. The constructor keeps each provider after an assert that it is non-null, and that
 * check applies only when assertions are enabled. injectMembers rejects a null instance, runs the
 * supertype injector first, and then assigns each field. Each field gets a value from its
 * provider's get() at the moment of injection, so whether instances are shared depends on the
 * provider's scope. create is a static factory that takes the same arguments as the constructor.
 */
package com.valnonix.slim.im.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.im.core.protocol.Host;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.slf4j.Logger;

public final class TeamSession_MembersInjector implements MembersInjector<TeamSession> {
  private final MembersInjector<SessionBase<TeamSession>> supertypeInjector;
  private final Provider<Host> hostProvider;
  private final Provider<ObjectMapper> objectMapperProvider;
  private final Provider<Logger> loggerProvider;
  private final Provider<DeviceSession> deviceSessionProvider;
  private final Provider<EventController> eventControllerProvider;

  public TeamSession_MembersInjector(
      MembersInjector<SessionBase<TeamSession>> supertypeInjector,
      Provider<Host> hostProvider,
      Provider<ObjectMapper> objectMapperProvider,
      Provider<Logger> loggerProvider,
      Provider<DeviceSession> deviceSessionProvider,
      Provider<EventController> eventControllerProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert hostProvider != null;
    this.hostProvider = hostProvider;
    assert objectMapperProvider != null;
    this.objectMapperProvider = objectMapperProvider;
    assert loggerProvider != null;
    this.loggerProvider = loggerProvider;
    assert deviceSessionProvider != null;
    this.deviceSessionProvider = deviceSessionProvider;
    assert eventControllerProvider != null;
    this.eventControllerProvider = eventControllerProvider;
  }

  @Override
  public void injectMembers(TeamSession instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype runs first so that fields declared on SessionBase are set before the
    // TeamSession fields.
    supertypeInjector.injectMembers(instance);
    instance.host = hostProvider.get();
    instance.objectMapper = objectMapperProvider.get();
    instance.logger = loggerProvider.get();
    instance.deviceSession = deviceSessionProvider.get();
    instance.eventController = eventControllerProvider.get();
  }

  public static MembersInjector<TeamSession> create(
      MembersInjector<SessionBase<TeamSession>> supertypeInjector,
      Provider<Host> hostProvider,
      Provider<ObjectMapper> objectMapperProvider,
      Provider<Logger> loggerProvider,
      Provider<DeviceSession> deviceSessionProvider,
      Provider<EventController> eventControllerProvider) {
    return new TeamSession_MembersInjector(supertypeInjector, hostProvider, objectMapperProvider,
        loggerProvider, deviceSessionProvider, eventControllerProvider);
  }
}

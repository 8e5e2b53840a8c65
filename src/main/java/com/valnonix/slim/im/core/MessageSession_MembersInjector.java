/*
 * Fills the injectable fields of a MessageSession in a fixed order: the SessionBase logger through
 * the supertype injector, then object mapper, logger, device session, host and event controller
 * from one provider each. create is a static factory equal to calling the constructor.
 */
package com.valnonix.slim.im.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.im.core.protocol.Host;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.slf4j.Logger;

public final class MessageSession_MembersInjector implements MembersInjector<MessageSession> {
  /**
   * Handles only the fields declared on SessionBase; the five providers below cover the fields
   * MessageSession declares itself.
   */
  private final MembersInjector<SessionBase<MessageSession>> supertypeInjector;
  private final Provider<ObjectMapper> objectMapperProvider;
  private final Provider<Logger> loggerProvider;
  private final Provider<DeviceSession> deviceSessionProvider;
  private final Provider<Host> hostProvider;
  private final Provider<EventController> eventControllerProvider;

  public MessageSession_MembersInjector(
      MembersInjector<SessionBase<MessageSession>> supertypeInjector,
      Provider<ObjectMapper> objectMapperProvider,
      Provider<Logger> loggerProvider,
      Provider<DeviceSession> deviceSessionProvider,
      Provider<Host> hostProvider,
      Provider<EventController> eventControllerProvider) {
    // Assertions guard each argument only when enabled with -ea; with them off a null provider is
    // stored and fails on the first injection.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert objectMapperProvider != null;
    this.objectMapperProvider = objectMapperProvider;
    assert loggerProvider != null;
    this.loggerProvider = loggerProvider;
    assert deviceSessionProvider != null;
    this.deviceSessionProvider = deviceSessionProvider;
    assert hostProvider != null;
    this.hostProvider = hostProvider;
    assert eventControllerProvider != null;
    this.eventControllerProvider = eventControllerProvider;
  }

  @Override
  public void injectMembers(MessageSession instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Runs first so the inherited field is populated before this class's own fields; each get
    // below is called once per injection, so whether instances are shared depends on each
    // provider's binding.
    supertypeInjector.injectMembers(instance);
    instance.objectMapper = objectMapperProvider.get();
    instance.logger = loggerProvider.get();
    instance.deviceSession = deviceSessionProvider.get();
    instance.host = hostProvider.get();
    instance.eventController = eventControllerProvider.get();
  }

  public static MembersInjector<MessageSession> create(
      MembersInjector<SessionBase<MessageSession>> supertypeInjector,
      Provider<ObjectMapper> objectMapperProvider,
      Provider<Logger> loggerProvider,
      Provider<DeviceSession> deviceSessionProvider,
      Provider<Host> hostProvider,
      Provider<EventController> eventControllerProvider) {
    return new MessageSession_MembersInjector(
        supertypeInjector, objectMapperProvider, loggerProvider, deviceSessionProvider, hostProvider, eventControllerProvider);
  }
}

/*
 * Fills the injected fields of a ConversationBase for Dagger. injectMembers first runs the
 * injector for the SessionBase supertype, then sets objectMapper, deviceSession and host from
 * their providers. Each call asks every provider again, so what an instance receives depends on
 * how each provider is scoped.
 */
package com.valnonix.slim.im.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.im.core.protocol.Host;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConversationBase_MembersInjector implements MembersInjector<ConversationBase> {
  private final MembersInjector<SessionBase<ConversationBase>> supertypeInjector;
  private final Provider<ObjectMapper> objectMapperProvider;
  private final Provider<DeviceSession> deviceSessionProvider;
  private final Provider<Host> hostProvider;

  public ConversationBase_MembersInjector(
      MembersInjector<SessionBase<ConversationBase>> supertypeInjector,
      Provider<ObjectMapper> objectMapperProvider,
      Provider<DeviceSession> deviceSessionProvider,
      Provider<Host> hostProvider) {
    // These asserts run only when assertions are enabled; otherwise a null argument goes unnoticed
    // until injectMembers uses it.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert objectMapperProvider != null;
    this.objectMapperProvider = objectMapperProvider;
    assert deviceSessionProvider != null;
    this.deviceSessionProvider = deviceSessionProvider;
    assert hostProvider != null;
    this.hostProvider = hostProvider;
  }

  @Override
  public void injectMembers(ConversationBase instance) {
    // Rejects a null target before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Inherited fields are set before the subclass fields.
    supertypeInjector.injectMembers(instance);
    instance.objectMapper = objectMapperProvider.get();
    instance.deviceSession = deviceSessionProvider.get();
    instance.host = hostProvider.get();
  }

  /**
   * Static factory that takes the same four arguments as the constructor.
   */
  public static MembersInjector<ConversationBase> create(
      MembersInjector<SessionBase<ConversationBase>> supertypeInjector,
      Provider<ObjectMapper> objectMapperProvider,
      Provider<DeviceSession> deviceSessionProvider,
      Provider<Host> hostProvider) {
    return new ConversationBase_MembersInjector(supertypeInjector, objectMapperProvider, deviceSessionProvider, hostProvider);
  }
}

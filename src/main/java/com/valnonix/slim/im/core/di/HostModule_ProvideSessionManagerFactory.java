/*
 * Builds a SessionManager through HostModule.provideSessionManager from a Host and a
 * DeviceSession, each pulled from its own provider at get() time.
 */
package com.valnonix.slim.im.core.di;

import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.core.SessionManager;
import com.valnonix.slim.im.core.protocol.Host;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HostModule_ProvideSessionManagerFactory
    implements Factory<SessionManager> {
  private final HostModule module;

  private final Provider<Host> hostProvider;

  private final Provider<DeviceSession> deviceSessionProvider;

  public HostModule_ProvideSessionManagerFactory(
      HostModule module,
      Provider<Host> hostProvider,
      Provider<DeviceSession> deviceSessionProvider) {
    assert module != null;
    this.module = module;
    assert hostProvider != null;
    this.hostProvider = hostProvider;
    assert deviceSessionProvider != null;
    this.deviceSessionProvider = deviceSessionProvider;
  }

  @Override
  public SessionManager get() {
    SessionManager provided =
        module.provideSessionManager(hostProvider.get(), deviceSessionProvider.get());
    // A null manager is rejected here so the component never hands one out.
    if (provided == null) {
      throw new NullPointerException(
          "Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Only forwards to the constructor, so the same assertion rules apply to arguments passed here.
   */
  public static Factory<SessionManager> create(
      HostModule module,
      Provider<Host> hostProvider,
      Provider<DeviceSession> deviceSessionProvider) {
    return new HostModule_ProvideSessionManagerFactory(
        module, hostProvider, deviceSessionProvider);
  }
}

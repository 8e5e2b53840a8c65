/*
 * Turns a Host from the host provider into a DeviceSession via HostModule.provideSession. It calls
 * the module afresh on every get() and rejects a null result.
 */
package com.valnonix.slim.im.core.di;

import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.core.protocol.Host;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HostModule_ProvideSessionFactory implements Factory<DeviceSession> {
  private final HostModule module;

  private final Provider<Host> hostProvider;

  public HostModule_ProvideSessionFactory(
      HostModule module, Provider<Host> hostProvider) {
    assert module != null;
    this.module = module;
    assert hostProvider != null;
    this.hostProvider = hostProvider;
  }

  @Override
  public DeviceSession get() {
    // The Host is fetched here rather than in the constructor, so building this factory does not
    // force the Host to be created.
    DeviceSession provided = module.provideSession(hostProvider.get());
    if (provided == null) {
      throw new NullPointerException(
          "Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<DeviceSession> create(
      HostModule module, Provider<Host> hostProvider) {
    return new HostModule_ProvideSessionFactory(module, hostProvider);
  }
}

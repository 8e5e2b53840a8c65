/*
 * Builds a Host by taking a Connection from the connection provider and passing it to
 * HostModule.provideHostModule. It caches nothing itself: every get() calls the module again, so
 * any single-instance behaviour must come from whatever wraps this factory.
 */
package com.valnonix.slim.im.core.di;

import com.valnonix.slim.im.core.protocol.Connection;
import com.valnonix.slim.im.core.protocol.Host;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HostModule_ProvideHostModuleFactory implements Factory<Host> {
  private final HostModule module;

  private final Provider<Connection> connectionProvider;

  public HostModule_ProvideHostModuleFactory(
      HostModule module, Provider<Connection> connectionProvider) {
    // These checks run only with assertions enabled (-ea). Otherwise a null argument is stored and
    // fails later, in get().
    assert module != null;
    this.module = module;
    assert connectionProvider != null;
    this.connectionProvider = connectionProvider;
  }

  @Override
  public Host get() {
    Host provided = module.provideHostModule(connectionProvider.get());
    if (provided == null) {
      throw new NullPointerException(
          "Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Host> create(
      HostModule module, Provider<Connection> connectionProvider) {
    return new HostModule_ProvideHostModuleFactory(module, connectionProvider);
  }
}

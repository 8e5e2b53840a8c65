package com.valnonix.slim.im.core.di;

import com.valnonix.slim.im.core.protocol.Connection;

import dagger.internal.Factory;

/**
 * Unscoped: each get() builds a new Connection. Only the scoped Host provider asks for one.
 */
public final class HostModule_ProvideConnectionFactory implements Factory<Connection> {
  private final HostModule module;

  public HostModule_ProvideConnectionFactory(HostModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Connection get() {
    Connection provided = module.provideConnection();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Connection> create(HostModule module) {
    return new HostModule_ProvideConnectionFactory(module);
  }
}

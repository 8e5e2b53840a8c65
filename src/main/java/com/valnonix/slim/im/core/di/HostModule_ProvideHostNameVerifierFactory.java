package com.valnonix.slim.im.core.di;

import dagger.internal.Factory;

import javax.net.ssl.HostnameVerifier;

/**
 * Unscoped: each get() returns the platform default hostname verifier.
 */
public final class HostModule_ProvideHostNameVerifierFactory implements Factory<HostnameVerifier> {
  private final HostModule module;

  public HostModule_ProvideHostNameVerifierFactory(HostModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public HostnameVerifier get() {
    HostnameVerifier provided = module.provideHostNameVerifier();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<HostnameVerifier> create(HostModule module) {
    return new HostModule_ProvideHostNameVerifierFactory(module);
  }
}

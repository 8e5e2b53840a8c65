/*
 * Asks the trust-manager provider for an array and passes it to HostModule.provideSSLContext,
 * producing a new SSLContext on each get().
 */
package com.valnonix.slim.im.core.di;

import dagger.internal.Factory;

import javax.inject.Provider;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class HostModule_ProvideSSLContextFactory implements Factory<SSLContext> {
  private final HostModule module;

  private final Provider<TrustManager[]> trustAllCertsProvider;

  public HostModule_ProvideSSLContextFactory(
      HostModule module, Provider<TrustManager[]> trustAllCertsProvider) {
    assert module != null;
    this.module = module;
    assert trustAllCertsProvider != null;
    this.trustAllCertsProvider = trustAllCertsProvider;
  }

  @Override
  public SSLContext get() {
    // The provider is queried on every call, so each SSLContext is initialised with whatever trust
    // managers that provider yields at that moment.
    SSLContext provided = module.provideSSLContext(trustAllCertsProvider.get());
    // A null from the module becomes an immediate NullPointerException here instead of being
    // handed to the caller.
    if (provided == null) {
      throw new NullPointerException(
          "Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SSLContext> create(
      HostModule module, Provider<TrustManager[]> trustAllCertsProvider) {
    return new HostModule_ProvideSSLContextFactory(module, trustAllCertsProvider);
  }
}

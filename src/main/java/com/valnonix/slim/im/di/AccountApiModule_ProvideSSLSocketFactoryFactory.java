package com.valnonix.slim.im.di;

import dagger.internal.Factory;

import javax.inject.Provider;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Nothing is cached here: every get() reads the SSLContext again and takes its socket factory.
 */
public final class AccountApiModule_ProvideSSLSocketFactoryFactory implements Factory<SSLSocketFactory> {
  private final AccountApiModule module;
  private final Provider<SSLContext> sslContextProvider;

  public AccountApiModule_ProvideSSLSocketFactoryFactory(
      AccountApiModule module,
      Provider<SSLContext> sslContextProvider) {
    assert module != null;
    this.module = module;
    assert sslContextProvider != null;
    this.sslContextProvider = sslContextProvider;
  }

  @Override
  public SSLSocketFactory get() {
    // The context comes from its own provider first, and a null socket factory is rejected below.
    SSLSocketFactory provided = module.provideSSLSocketFactory(sslContextProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SSLSocketFactory> create(
      AccountApiModule module,
      Provider<SSLContext> sslContextProvider) {
    return new AccountApiModule_ProvideSSLSocketFactoryFactory(module, sslContextProvider);
  }
}

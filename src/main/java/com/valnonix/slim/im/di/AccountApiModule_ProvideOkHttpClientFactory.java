package com.valnonix.slim.im.di;

import com.squareup.okhttp.OkHttpClient;

import dagger.internal.Factory;

import javax.inject.Provider;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Unscoped: each get() calls the module again and returns a fresh OkHttpClient. It also resolves a
 * new socket factory and hostname verifier.
 */
public final class AccountApiModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final AccountApiModule module;
  private final Provider<SSLSocketFactory> sslSocketFactoryProvider;
  private final Provider<HostnameVerifier> hostnameVerifierProvider;

  public AccountApiModule_ProvideOkHttpClientFactory(
      AccountApiModule module,
      Provider<SSLSocketFactory> sslSocketFactoryProvider,
      Provider<HostnameVerifier> hostnameVerifierProvider) {
    // These asserts run only when assertions are enabled. Otherwise a null provider shows up as a
    // NullPointerException on the first get().
    assert module != null;
    this.module = module;
    assert sslSocketFactoryProvider != null;
    this.sslSocketFactoryProvider = sslSocketFactoryProvider;
    assert hostnameVerifierProvider != null;
    this.hostnameVerifierProvider = hostnameVerifierProvider;
  }

  @Override
  public OkHttpClient get() {
    // A null from the module becomes a NullPointerException here instead of reaching the injected
    // field.
    OkHttpClient provided = module.provideOkHttpClient(sslSocketFactoryProvider.get(), hostnameVerifierProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<OkHttpClient> create(
      AccountApiModule module,
      Provider<SSLSocketFactory> sslSocketFactoryProvider,
      Provider<HostnameVerifier> hostnameVerifierProvider) {
    return new AccountApiModule_ProvideOkHttpClientFactory(module, sslSocketFactoryProvider, hostnameVerifierProvider);
  }
}

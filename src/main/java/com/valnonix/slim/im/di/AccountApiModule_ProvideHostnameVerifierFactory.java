package com.valnonix.slim.im.di;

import dagger.internal.Factory;

import javax.net.ssl.HostnameVerifier;

/**
 * Unscoped: each get() takes the hostname verifier from ImCore.
 */
public final class AccountApiModule_ProvideHostnameVerifierFactory implements Factory<HostnameVerifier> {
  private final AccountApiModule module;

  public AccountApiModule_ProvideHostnameVerifierFactory(AccountApiModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public HostnameVerifier get() {
    HostnameVerifier provided = module.provideHostnameVerifier();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<HostnameVerifier> create(AccountApiModule module) {
    return new AccountApiModule_ProvideHostnameVerifierFactory(module);
  }
}

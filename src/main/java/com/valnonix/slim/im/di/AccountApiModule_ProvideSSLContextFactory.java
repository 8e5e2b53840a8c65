package com.valnonix.slim.im.di;

import dagger.internal.Factory;

import javax.net.ssl.SSLContext;

/**
 * Unscoped: each get() asks ImCore for a new SSLContext.
 */
public final class AccountApiModule_ProvideSSLContextFactory implements Factory<SSLContext> {
  private final AccountApiModule module;

  public AccountApiModule_ProvideSSLContextFactory(AccountApiModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public SSLContext get() {
    SSLContext provided = module.provideSSLContext();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SSLContext> create(AccountApiModule module) {
    return new AccountApiModule_ProvideSSLContextFactory(module);
  }
}

package com.valnonix.slim.im.di;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Factory;

/**
 * Returns ImCore's mapper. DaggerSlimIM wraps this factory in a ScopedProvider.
 */
public final class AccountApiModule_ProvideObjectMapperFactory implements Factory<ObjectMapper> {
  private final AccountApiModule module;

  public AccountApiModule_ProvideObjectMapperFactory(AccountApiModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public ObjectMapper get() {
    ObjectMapper provided = module.provideObjectMapper();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ObjectMapper> create(AccountApiModule module) {
    return new AccountApiModule_ProvideObjectMapperFactory(module);
  }
}

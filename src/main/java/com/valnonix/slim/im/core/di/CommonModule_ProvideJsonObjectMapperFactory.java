package com.valnonix.slim.im.core.di;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Factory;

/**
 * Each get() configures a new mapper; DaggerImCore keeps one through a ScopedProvider.
 */
public final class CommonModule_ProvideJsonObjectMapperFactory implements Factory<ObjectMapper> {
  private final CommonModule module;

  public CommonModule_ProvideJsonObjectMapperFactory(CommonModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public ObjectMapper get() {
    ObjectMapper provided = module.provideJsonObjectMapper();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ObjectMapper> create(CommonModule module) {
    return new CommonModule_ProvideJsonObjectMapperFactory(module);
  }
}

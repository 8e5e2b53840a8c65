package com.valnonix.slim.im.core.di;

import dagger.internal.Factory;

import org.slf4j.Logger;

/**
 * Returns the "Session" logger. Scoped by DaggerImCore.
 */
public final class CommonModule_ProvideSessionLoggerFactory implements Factory<Logger> {
  private final CommonModule module;

  public CommonModule_ProvideSessionLoggerFactory(CommonModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Logger get() {
    Logger provided = module.provideSessionLogger();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Logger> create(CommonModule module) {
    return new CommonModule_ProvideSessionLoggerFactory(module);
  }
}

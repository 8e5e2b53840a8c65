package com.valnonix.slim.im.core.di;

import dagger.internal.Factory;

import org.slf4j.Logger;

/**
 * Returns the "SlimPTL" logger. Scoped by DaggerImCore.
 */
public final class CommonModule_ProvideLoggerFactory implements Factory<Logger> {
  private final CommonModule module;

  public CommonModule_ProvideLoggerFactory(CommonModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Logger get() {
    Logger provided = module.provideLogger();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Logger> create(CommonModule module) {
    return new CommonModule_ProvideLoggerFactory(module);
  }
}

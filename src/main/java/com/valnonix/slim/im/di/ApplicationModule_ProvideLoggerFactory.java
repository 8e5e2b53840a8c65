package com.valnonix.slim.im.di;

import dagger.internal.Factory;

import org.slf4j.Logger;

/**
 * Unscoped: each get() asks slf4j for the "LifeCycle" logger again.
 */
public final class ApplicationModule_ProvideLoggerFactory implements Factory<Logger> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideLoggerFactory(ApplicationModule module) {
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

  public static Factory<Logger> create(ApplicationModule module) {
    return new ApplicationModule_ProvideLoggerFactory(module);
  }
}

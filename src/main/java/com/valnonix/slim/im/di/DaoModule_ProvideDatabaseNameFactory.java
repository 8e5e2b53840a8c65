package com.valnonix.slim.im.di;

import dagger.internal.Factory;

/**
 * Unscoped, but the module always returns the same constant name.
 */
public final class DaoModule_ProvideDatabaseNameFactory implements Factory<String> {
  private final DaoModule module;

  public DaoModule_ProvideDatabaseNameFactory(DaoModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public String get() {
    String provided = module.provideDatabaseName();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<String> create(DaoModule module) {
    return new DaoModule_ProvideDatabaseNameFactory(module);
  }
}

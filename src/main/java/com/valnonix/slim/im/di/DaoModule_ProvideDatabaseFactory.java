package com.valnonix.slim.im.di;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Wrapped in a ScopedProvider, so the database is opened on the first get() and the same handle is
 * returned afterward.
 */
public final class DaoModule_ProvideDatabaseFactory implements Factory<SQLiteDatabase> {
  private final DaoModule module;
  private final Provider<Context> contextProvider;
  private final Provider<String> dbNameProvider;

  public DaoModule_ProvideDatabaseFactory(
      DaoModule module,
      Provider<Context> contextProvider,
      Provider<String> dbNameProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert dbNameProvider != null;
    this.dbNameProvider = dbNameProvider;
  }

  @Override
  public SQLiteDatabase get() {
    // getWritableDatabase() may create or upgrade the file here, so the first access does disk
    // work on the calling thread.
    SQLiteDatabase provided = module.provideDatabase(contextProvider.get(), dbNameProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SQLiteDatabase> create(
      DaoModule module,
      Provider<Context> contextProvider,
      Provider<String> dbNameProvider) {
    return new DaoModule_ProvideDatabaseFactory(module, contextProvider, dbNameProvider);
  }
}

package com.valnonix.slim.im.di;

import android.database.sqlite.SQLiteDatabase;

import com.valnonix.slim.im.common.provider.DaoSession;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Opens a new session on the database handle. Scoped by DaggerSlimIM, so all DAOs share one.
 */
public final class DaoModule_ProvideDaoSessionFactory implements Factory<DaoSession> {
  private final DaoModule module;
  private final Provider<SQLiteDatabase> databaseProvider;

  public DaoModule_ProvideDaoSessionFactory(
      DaoModule module,
      Provider<SQLiteDatabase> databaseProvider) {
    assert module != null;
    this.module = module;
    assert databaseProvider != null;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public DaoSession get() {
    DaoSession provided = module.provideDaoSession(databaseProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<DaoSession> create(
      DaoModule module,
      Provider<SQLiteDatabase> databaseProvider) {
    return new DaoModule_ProvideDaoSessionFactory(module, databaseProvider);
  }
}

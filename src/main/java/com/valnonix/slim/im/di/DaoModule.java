package com.valnonix.slim.im.di;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.valnonix.slim.im.common.provider.DaoMaster;
import com.valnonix.slim.im.common.provider.DaoSession;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public final class DaoModule {

    @Provides String provideDatabaseName() { return "slim.db"; }

    /**
     * greenDAO's DevOpenHelper drops and recreates all tables when the schema version rises, so
     * stored data does not survive an upgrade.
     */
    @Singleton @Provides SQLiteDatabase provideDatabase(Context context, String dbName) {
        final DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, dbName, null);
        return helper.getWritableDatabase();
    }

    /**
     * Singleton over the singleton database, so all DAOs share one session.
     */
    @Singleton @Provides public DaoSession provideDaoSession(SQLiteDatabase database) {
        final DaoMaster daoMaster = new DaoMaster(database);
        return daoMaster.newSession();
    }

}

package com.valnonix.slim.im.di;

import android.app.Application;
import android.content.Context;

import com.valnonix.slim.im.preferences.AccountPreferences;

import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Application may be null (SlimIM.Initializer.init()); only the context and preference
 * bindings need it, and they are resolved lazily.
 */
@dagger.Module
public final class ApplicationModule {
    private final Application application;

    public ApplicationModule(Application application) {
        this.application = application;
    }

    @Provides @Singleton
    Context provideApplicationContext() {
        return application;
    }

    @Provides @Singleton
    AccountPreferences provideAccountPreferences(Context context) {
        return new AccountPreferences(context);
    }

    @Provides @Named(SlimIM.LOGGER_LIFECYCLE)
    Logger provideLogger() {
        return LoggerFactory.getLogger(SlimIM.LOGGER_LIFECYCLE);
    }

}

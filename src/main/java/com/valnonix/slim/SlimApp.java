/*
 * Application subclass that starts crash reporting, stores itself in a static field, and then
 * builds the SlimIM object and has it inject the logger, account preferences and HTTP client
 * fields. Other code reaches the app through get(Context) or the no-argument get().
 */
package com.valnonix.slim;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.valnonix.slim.im.di.SlimIM;
import com.valnonix.slim.im.preferences.AccountPreferences;

import io.fabric.sdk.android.Fabric;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;

import retrofit.client.Client;

public class SlimApp extends Application {
    @Inject @Named("LifeCycle") protected Logger lifeCycleLogger;
    @Inject protected AccountPreferences preferences;
    @Inject @Named("Account") protected Client httpClient;

    private SlimIM slimIM;

    private static SlimApp instance;

    @Override
    public void onCreate() {
        super.onCreate();

        /**
         * Initialize Fabric with Crashlytics
         */
        Fabric.with(this, new Crashlytics());
        // Assigned before initWithApp runs, so get() already returns this instance during graph
        // setup; before onCreate it returns null.
        instance = this;

        slimIM = SlimIM.Initializer.initWithApp(this);
        slimIM.inject(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so classes in secondary dex files can load
        // during startup.
        MultiDex.install(this);
    }

    public static SlimApp get(Context context) {
        // The cast holds only while the manifest names SlimApp as the application class; otherwise
        // it throws ClassCastException.
        return (SlimApp) context.getApplicationContext();
    }

    /**
     * The running application, for the core graph, which has no Context of its own.
     */
    public static SlimApp get() {
        return instance;
    }

    public SlimIM slimIM() {
        return slimIM;
    }

    public AccountPreferences preferences() {
        return this.preferences;
    }

    public Logger getLifeCycleLogger() {
        return lifeCycleLogger;
    }

}

package com.valnonix.slim.im.di;

import android.app.Application;

import com.valnonix.slim.SlimApp;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.ui.activities.AbstractActivity;
import com.valnonix.slim.im.viewmodels.ReactiveViewModel;
import com.squareup.okhttp.OkHttpClient;

import dagger.Component;

import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
@Component(
        modules = {
                AccountApiModule.class, 
                SessionModule.class,
                ApplicationModule.class,
                DaoModule.class
        }
)
public interface SlimIM {

    // Qualifier value shared by every account binding. A provider and its consumer must use the
    // same name, or the binding will not resolve.
    String ADAPTER_ACCOUNT = "Account";
    String LOGGER_LIFECYCLE = "LifeCycle";

    void inject(SlimApp slimApp);

    @Named(SlimIM.ADAPTER_ACCOUNT) OkHttpClient httpClient();
    
    void inject(AbstractActivity abstractActivity);
    
    void inject(ReactiveViewModel reactiveViewModel);
    
    void inject(AccountManager accountManager);

    final class Initializer {

        public static SlimIM init() {
            // Passes a null Application into ApplicationModule.
            return initWithApp(null);
        }

        /**
         * Each call builds a separate component with its own singletons. Callers that need shared
         * instances must reuse one returned component.
         */
        public static SlimIM initWithApp(Application app) {
            return DaggerSlimIM.builder().applicationModule(new ApplicationModule(app)).build();
        }

    }

}

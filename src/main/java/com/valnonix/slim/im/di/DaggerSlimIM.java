package com.valnonix.slim.im.di;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.SlimApp_MembersInjector;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.account.AccountManager_MembersInjector;
import com.valnonix.slim.im.account.AccountService;
import com.valnonix.slim.im.common.provider.DaoSession;
import com.valnonix.slim.im.core.SessionManager;
import com.valnonix.slim.im.preferences.AccountPreferences;
import com.valnonix.slim.im.ui.activities.AbstractActivity;
import com.valnonix.slim.im.ui.activities.AbstractActivity_MembersInjector;
import com.valnonix.slim.im.viewmodels.ReactiveViewModel;
import com.valnonix.slim.im.viewmodels.ReactiveViewModel_MembersInjector;
import com.squareup.okhttp.OkHttpClient;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;

import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.client.Client;

import rx.Observable;

/**
 * Each DaggerSlimIM keeps its own ScopedProvider caches. Two components built through
 * SlimIM.Initializer never share singletons.
 */
public final class DaggerSlimIM implements SlimIM {
  private Provider<AccountService> provideAccountServiceProvider;
  private Provider<DaoSession> provideDaoSessionProvider;
  private Provider<String> provideDatabaseNameProvider;
  private Provider<SQLiteDatabase> provideDatabaseProvider;
  private Provider<Client> provideAccountClientProvider;
  private Provider<SSLSocketFactory> provideSSLSocketFactoryProvider;
  private Provider<SSLContext> provideSSLContextProvider;
  private Provider<HostnameVerifier> provideHostnameVerifierProvider;
  private Provider<OkHttpClient> provideOkHttpClientProvider;
  private Provider<Endpoint> provideEndpointProvider;
  private Provider<AccountPreferences> provideAccountPreferencesProvider;
  private Provider<Context> provideApplicationContextProvider;
  private Provider<ObjectMapper> provideObjectMapperProvider;
  private Provider<RestAdapter> provideAccountRestAdapterProvider;
  private Provider<Logger> provideLoggerProvider;
  private MembersInjector<SlimApp> slimAppMembersInjector;
  private Provider<Observable<SessionManager.SessionStatus>> provideSessionStatusObservableProvider;
  private MembersInjector<AbstractActivity> abstractActivityMembersInjector;
  private MembersInjector<ReactiveViewModel> reactiveViewModelMembersInjector;
  private MembersInjector<AccountManager> accountManagerMembersInjector;

  private DaggerSlimIM(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters because each factory captures the provider fields passed to create(). A provider
   * must be assigned before any line that uses it, or the factory receives null.
   */
  private void initialize(final Builder builder) {

    // ScopedProvider caches the result of the first get(). These wraps are what make @Singleton
    // bindings single per component.
    this.provideApplicationContextProvider = ScopedProvider.create(ApplicationModule_ProvideApplicationContextFactory.create(builder.applicationModule));

    this.provideAccountPreferencesProvider = ScopedProvider.create(ApplicationModule_ProvideAccountPreferencesFactory.create(builder.applicationModule, provideApplicationContextProvider));

    // The SSL context, socket factory, hostname verifier, OkHttpClient, Client and logger stay
    // unscoped and are rebuilt on each get().
    this.provideSSLContextProvider = AccountApiModule_ProvideSSLContextFactory.create(builder.accountApiModule);

    this.provideSSLSocketFactoryProvider = AccountApiModule_ProvideSSLSocketFactoryFactory.create(builder.accountApiModule, provideSSLContextProvider);

    this.provideHostnameVerifierProvider = AccountApiModule_ProvideHostnameVerifierFactory.create(builder.accountApiModule);

    this.provideOkHttpClientProvider = AccountApiModule_ProvideOkHttpClientFactory.create(builder.accountApiModule, provideSSLSocketFactoryProvider, provideHostnameVerifierProvider);

    this.provideAccountClientProvider = AccountApiModule_ProvideClientFactory.create(builder.accountApiModule, provideOkHttpClientProvider);

    this.provideLoggerProvider = ApplicationModule_ProvideLoggerFactory.create(builder.applicationModule);

    // The first argument is the superclass injector. noOp means no members above SlimApp receive
    // injection.
    this.slimAppMembersInjector = SlimApp_MembersInjector.create(MembersInjectors.noOp(), provideAccountPreferencesProvider, provideAccountClientProvider, provideLoggerProvider);

    // Unscoped: each injected activity or view model looks up the session status observable again.
    this.provideSessionStatusObservableProvider = SessionModule_ProvideSessionStatusObservableFactory.create(builder.sessionModule);

    this.abstractActivityMembersInjector = AbstractActivity_MembersInjector.create(MembersInjectors.noOp(), provideSessionStatusObservableProvider);

    this.reactiveViewModelMembersInjector = ReactiveViewModel_MembersInjector.create(provideSessionStatusObservableProvider);

    // The endpoint depends on preferences, which depend on the application context. All three are
    // scoped, so the URL is read once.
    this.provideEndpointProvider = ScopedProvider.create(AccountApiModule_ProvideEndpointFactory.create(builder.accountApiModule, provideAccountPreferencesProvider));

    this.provideObjectMapperProvider = ScopedProvider.create(AccountApiModule_ProvideObjectMapperFactory.create(builder.accountApiModule));

    this.provideAccountRestAdapterProvider = ScopedProvider.create(AccountApiModule_ProvideRestAdapterFactory.create(builder.accountApiModule, provideEndpointProvider, provideAccountClientProvider, provideObjectMapperProvider));

    this.provideAccountServiceProvider = ScopedProvider.create(AccountApiModule_ProvideAccountServiceFactory.create(builder.accountApiModule, provideAccountRestAdapterProvider));

    this.provideDatabaseNameProvider = DaoModule_ProvideDatabaseNameFactory.create(builder.daoModule);

    // The database name is unscoped but constant. The database and DaoSession are scoped, so every
    // AccountManager shares one session.
    this.provideDatabaseProvider = ScopedProvider.create(DaoModule_ProvideDatabaseFactory.create(builder.daoModule, provideApplicationContextProvider, provideDatabaseNameProvider));

    this.provideDaoSessionProvider = ScopedProvider.create(DaoModule_ProvideDaoSessionFactory.create(builder.daoModule, provideDatabaseProvider));

    // AccountManager gets a new Client on each injection but shares the singleton AccountService
    // and DaoSession.
    this.accountManagerMembersInjector = AccountManager_MembersInjector.create(provideAccountPreferencesProvider, provideAccountClientProvider, provideAccountServiceProvider, provideDaoSessionProvider);
  }

  @Override
  public void inject(SlimApp slimApp) {
    slimAppMembersInjector.injectMembers(slimApp);
  }

  @Override
  public void inject(AbstractActivity abstractActivity) {
    abstractActivityMembersInjector.injectMembers(abstractActivity);
  }

  @Override
  public void inject(ReactiveViewModel reactiveViewModel) {
    reactiveViewModelMembersInjector.injectMembers(reactiveViewModel);
  }

  @Override
  public void inject(AccountManager accountManager) {
    accountManagerMembersInjector.injectMembers(accountManager);
  }

  /**
   * Unscoped: each call builds a new OkHttpClient, distinct from the one inside the account
   * RestAdapter.
   */
  @Override
  public OkHttpClient httpClient() {
    return provideOkHttpClientProvider.get();
  }

  public static final class Builder {
    private AccountApiModule accountApiModule;
    private SessionModule sessionModule;
    private ApplicationModule applicationModule;
    private DaoModule daoModule;

    private Builder() {
    }

    /**
     * Only applicationModule is required. The other modules have no-argument constructors and are
     * created here if unset.
     */
    public SlimIM build() {
      if (accountApiModule == null) {
        this.accountApiModule = new AccountApiModule();
      }
      if (sessionModule == null) {
        this.sessionModule = new SessionModule();
      }
      if (applicationModule == null) {
        throw new IllegalStateException("applicationModule must be set");
      }
      if (daoModule == null) {
        this.daoModule = new DaoModule();
      }
      return new DaggerSlimIM(this);
    }

    /**
     * Setters reject null so that build() can tell an unset module from a supplied one.
     */
    public Builder accountApiModule(AccountApiModule accountApiModule) {
      if (accountApiModule == null) {
        throw new NullPointerException("accountApiModule");
      }
      this.accountApiModule = accountApiModule;
      return this;
    }

    public Builder sessionModule(SessionModule sessionModule) {
      if (sessionModule == null) {
        throw new NullPointerException("sessionModule");
      }
      this.sessionModule = sessionModule;
      return this;
    }

    public Builder applicationModule(ApplicationModule applicationModule) {
      if (applicationModule == null) {
        throw new NullPointerException("applicationModule");
      }
      this.applicationModule = applicationModule;
      return this;
    }

    public Builder daoModule(DaoModule daoModule) {
      if (daoModule == null) {
        throw new NullPointerException("daoModule");
      }
      this.daoModule = daoModule;
      return this;
    }
  }
}

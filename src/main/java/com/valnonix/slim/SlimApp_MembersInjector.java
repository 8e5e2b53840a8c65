/*
 * Fills SlimApp's injected fields. injectMembers first runs the Application injector, then takes
 * one value from each provider, in the order preferences, HTTP client, logger. create is a static
 * factory that only calls the constructor.
 */
package com.valnonix.slim;

import android.app.Application;

import com.valnonix.slim.im.preferences.AccountPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.slf4j.Logger;

import retrofit.client.Client;

public final class SlimApp_MembersInjector implements MembersInjector<SlimApp> {
  private final MembersInjector<Application> supertypeInjector;
  private final Provider<AccountPreferences> preferencesProvider;
  private final Provider<Client> httpClientProvider;
  private final Provider<Logger> lifeCycleLoggerProvider;

  public SlimApp_MembersInjector(
      MembersInjector<Application> supertypeInjector,
      Provider<AccountPreferences> preferencesProvider,
      Provider<Client> httpClientProvider,
      Provider<Logger> lifeCycleLoggerProvider) {
    // These asserts run only when assertions are enabled; otherwise a null provider is stored and
    // fails later inside injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert preferencesProvider != null;
    this.preferencesProvider = preferencesProvider;
    assert httpClientProvider != null;
    this.httpClientProvider = httpClientProvider;
    assert lifeCycleLoggerProvider != null;
    this.lifeCycleLoggerProvider = lifeCycleLoggerProvider;
  }

  @Override
  public void injectMembers(SlimApp instance) {
    // A null target fails at once with an explicit message, before any injector runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Members inherited from Application are injected before SlimApp's own fields.
    supertypeInjector.injectMembers(instance);
    // get() is called on every injection, so whether instances are shared depends on how each
    // provider is bound.
    instance.preferences = preferencesProvider.get();
    instance.httpClient = httpClientProvider.get();
    instance.lifeCycleLogger = lifeCycleLoggerProvider.get();
  }

  public static MembersInjector<SlimApp> create(
      MembersInjector<Application> supertypeInjector,
      Provider<AccountPreferences> preferencesProvider,
      Provider<Client> httpClientProvider,
      Provider<Logger> lifeCycleLoggerProvider) {
    return new SlimApp_MembersInjector(
        supertypeInjector, preferencesProvider, httpClientProvider, lifeCycleLoggerProvider);
  }
}

package com.valnonix.slim.im.di;

import com.valnonix.slim.im.preferences.AccountPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit.Endpoint;

/**
 * DaggerSlimIM wraps this factory in a ScopedProvider, so get() runs once per component.
 */
public final class AccountApiModule_ProvideEndpointFactory implements Factory<Endpoint> {
  private final AccountApiModule module;
  private final Provider<AccountPreferences> accountPreferencesProvider;

  public AccountApiModule_ProvideEndpointFactory(
      AccountApiModule module, Provider<AccountPreferences> accountPreferencesProvider) {
    assert module != null;
    this.module = module;
    assert accountPreferencesProvider != null;
    this.accountPreferencesProvider = accountPreferencesProvider;
  }

  @Override
  public Endpoint get() {
    // Preferences are fetched when the endpoint is first needed, not when the factory is
    // constructed.
    Endpoint provided = module.provideEndpoint(accountPreferencesProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Endpoint> create(
      AccountApiModule module, Provider<AccountPreferences> accountPreferencesProvider) {
    return new AccountApiModule_ProvideEndpointFactory(module, accountPreferencesProvider);
  }
}

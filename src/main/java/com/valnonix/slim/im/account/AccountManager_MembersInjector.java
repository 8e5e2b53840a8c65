/*
 * Fills an AccountManager's protected fields from four providers. create builds the injector from
 * the providers. injectMembers calls get once on each provider per call, in the order preferences,
 * HTTP client, account service, DAO session.
 */
package com.valnonix.slim.im.account;

import com.valnonix.slim.im.common.provider.DaoSession;
import com.valnonix.slim.im.preferences.AccountPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

import retrofit.client.Client;

public final class AccountManager_MembersInjector implements MembersInjector<AccountManager> {
  private final Provider<AccountPreferences> preferencesProvider;
  private final Provider<Client> httpClientProvider;
  private final Provider<AccountService> accountServiceProvider;
  private final Provider<DaoSession> daoSessionProvider;

  public AccountManager_MembersInjector(Provider<AccountPreferences> preferencesProvider, Provider<Client> httpClientProvider, Provider<AccountService> accountServiceProvider, Provider<DaoSession> daoSessionProvider) {  
    // These checks run only when assertions are enabled; without them a null provider is stored
    // and only fails when injectMembers calls it.
    assert preferencesProvider != null;
    this.preferencesProvider = preferencesProvider;
    assert httpClientProvider != null;
    this.httpClientProvider = httpClientProvider;
    assert accountServiceProvider != null;
    this.accountServiceProvider = accountServiceProvider;
    assert daoSessionProvider != null;
    this.daoSessionProvider = daoSessionProvider;
  }

  @Override
  public void injectMembers(AccountManager instance) {
    // A null target is rejected before any provider is queried, so no provider's get runs for it.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.preferences = preferencesProvider.get();
    instance.httpClient = httpClientProvider.get();
    instance.accountService = accountServiceProvider.get();
    instance.daoSession = daoSessionProvider.get();
  }

  /**
   * Static factory with the same effect as the constructor, returned through the MembersInjector
   * interface.
   */
  public static MembersInjector<AccountManager> create(Provider<AccountPreferences> preferencesProvider, Provider<Client> httpClientProvider, Provider<AccountService> accountServiceProvider, Provider<DaoSession> daoSessionProvider) {
    return new AccountManager_MembersInjector(preferencesProvider, httpClientProvider, accountServiceProvider, daoSessionProvider);
  }
}

package com.valnonix.slim.im.di;

import com.valnonix.slim.im.account.AccountService;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit.RestAdapter;

/**
 * Creates the Retrofit service from the account RestAdapter. Scoped by DaggerSlimIM.
 */
public final class AccountApiModule_ProvideAccountServiceFactory implements Factory<AccountService> {
  private final AccountApiModule module;
  private final Provider<RestAdapter> accountRestAdapterProvider;

  public AccountApiModule_ProvideAccountServiceFactory(
      AccountApiModule module,
      Provider<RestAdapter> accountRestAdapterProvider) {
    assert module != null;
    this.module = module;
    assert accountRestAdapterProvider != null;
    this.accountRestAdapterProvider = accountRestAdapterProvider;
  }

  @Override
  public AccountService get() {
    AccountService provided = module.provideAccountService(accountRestAdapterProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<AccountService> create(
      AccountApiModule module,
      Provider<RestAdapter> accountRestAdapterProvider) {
    return new AccountApiModule_ProvideAccountServiceFactory(module, accountRestAdapterProvider);
  }
}

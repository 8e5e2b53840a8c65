package com.valnonix.slim.im.di;

import android.content.Context;

import com.valnonix.slim.im.preferences.AccountPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * The context is fetched on the first get(); the ScopedProvider in DaggerSlimIM keeps the result.
 */
public final class ApplicationModule_ProvideAccountPreferencesFactory implements Factory<AccountPreferences> {
  private final ApplicationModule module;
  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvideAccountPreferencesFactory(
      ApplicationModule module,
      Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public AccountPreferences get() {
    AccountPreferences provided = module.provideAccountPreferences(contextProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<AccountPreferences> create(
      ApplicationModule module,
      Provider<Context> contextProvider) {
    return new ApplicationModule_ProvideAccountPreferencesFactory(module, contextProvider);
  }
}

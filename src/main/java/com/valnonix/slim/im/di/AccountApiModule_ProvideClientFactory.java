package com.valnonix.slim.im.di;

import com.squareup.okhttp.OkHttpClient;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit.client.Client;

/**
 * Unscoped: each get() wraps a newly built OkHttpClient in a new OkClient.
 */
public final class AccountApiModule_ProvideClientFactory implements Factory<Client> {
  private final AccountApiModule module;
  private final Provider<OkHttpClient> clientProvider;

  public AccountApiModule_ProvideClientFactory(
      AccountApiModule module,
      Provider<OkHttpClient> clientProvider) {
    assert module != null;
    this.module = module;
    assert clientProvider != null;
    this.clientProvider = clientProvider;
  }

  @Override
  public Client get() {
    Client provided = module.provideClient(clientProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Client> create(
      AccountApiModule module,
      Provider<OkHttpClient> clientProvider) {
    return new AccountApiModule_ProvideClientFactory(module, clientProvider);
  }
}

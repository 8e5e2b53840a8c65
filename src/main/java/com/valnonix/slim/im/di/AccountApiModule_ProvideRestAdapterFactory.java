package com.valnonix.slim.im.di;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.client.Client;

/**
 * Wrapped in a ScopedProvider, so the endpoint, client and mapper are resolved once and stay fixed
 * in the single adapter.
 */
public final class AccountApiModule_ProvideRestAdapterFactory implements Factory<RestAdapter> {
  private final AccountApiModule module;
  private final Provider<Endpoint> endpointProvider;
  private final Provider<Client> clientProvider;
  private final Provider<ObjectMapper> objectMapperProvider;

  public AccountApiModule_ProvideRestAdapterFactory(
      AccountApiModule module,
      Provider<Endpoint> endpointProvider,
      Provider<Client> clientProvider,
      Provider<ObjectMapper> objectMapperProvider) {
    assert module != null;
    this.module = module;
    assert endpointProvider != null;
    this.endpointProvider = endpointProvider;
    assert clientProvider != null;
    this.clientProvider = clientProvider;
    assert objectMapperProvider != null;
    this.objectMapperProvider = objectMapperProvider;
  }

  @Override
  public RestAdapter get() {
    // Argument order matches provideRestAdapter(endpoint, client, mapper). The client comes from
    // an unscoped provider, so this adapter holds its own OkHttpClient, separate from the one
    // httpClient() returns.
    RestAdapter provided = module.provideRestAdapter(endpointProvider.get(), clientProvider.get(), objectMapperProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<RestAdapter> create(
      AccountApiModule module,
      Provider<Endpoint> endpointProvider,
      Provider<Client> clientProvider,
      Provider<ObjectMapper> objectMapperProvider) {
    return new AccountApiModule_ProvideRestAdapterFactory(module, endpointProvider, clientProvider, objectMapperProvider);
  }
}

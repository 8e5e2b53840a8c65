package com.valnonix.slim.im.core.di;

import com.valnonix.slim.im.core.file.CloudService;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit.RestAdapter;

/**
 * Creates the Retrofit service from the "Cloud" RestAdapter. Scoped by DaggerImCore.
 */
public final class CloudApiModule_ProvideCloudServiceFactory implements Factory<CloudService> {
  private final CloudApiModule module;
  private final Provider<RestAdapter> restAdapterProvider;

  public CloudApiModule_ProvideCloudServiceFactory(
      CloudApiModule module,
      Provider<RestAdapter> restAdapterProvider) {
    assert module != null;
    this.module = module;
    assert restAdapterProvider != null;
    this.restAdapterProvider = restAdapterProvider;
  }

  @Override
  public CloudService get() {
    CloudService provided = module.provideCloudService(restAdapterProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<CloudService> create(
      CloudApiModule module,
      Provider<RestAdapter> restAdapterProvider) {
    return new CloudApiModule_ProvideCloudServiceFactory(module, restAdapterProvider);
  }
}

package com.valnonix.slim.im.core.di;

import dagger.internal.Factory;

import retrofit.Endpoint;

/**
 * Fixed endpoint of the cloud upload host. Scoped by DaggerImCore.
 */
public final class CloudApiModule_ProvideCloudEndpointFactory implements Factory<Endpoint> {
  private final CloudApiModule module;

  public CloudApiModule_ProvideCloudEndpointFactory(CloudApiModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Endpoint get() {
    Endpoint provided = module.provideCloudEndpoint();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Endpoint> create(CloudApiModule module) {
    return new CloudApiModule_ProvideCloudEndpointFactory(module);
  }
}

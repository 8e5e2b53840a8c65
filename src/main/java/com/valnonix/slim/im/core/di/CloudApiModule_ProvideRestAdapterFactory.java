/*
 * Builds the cloud RestAdapter for the generated component by passing the Endpoint and
 * ObjectMapper from its two providers into CloudApiModule.provideRestAdapter. The component wraps
 * this factory in a ScopedProvider, so get() runs only on first use there.
 */
package com.valnonix.slim.im.core.di;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit.Endpoint;
import retrofit.RestAdapter;

public final class CloudApiModule_ProvideRestAdapterFactory implements Factory<RestAdapter> {
  private final CloudApiModule module;
  private final Provider<Endpoint> endpointProvider;
  private final Provider<ObjectMapper> objectMapperProvider;

  public CloudApiModule_ProvideRestAdapterFactory(CloudApiModule module,
      Provider<Endpoint> endpointProvider,
      Provider<ObjectMapper> objectMapperProvider) {  
    // These checks run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and fails later, in get().
    assert module != null;
    this.module = module;
    assert endpointProvider != null;
    this.endpointProvider = endpointProvider;
    assert objectMapperProvider != null;
    this.objectMapperProvider = objectMapperProvider;
  }

  @Override
  public RestAdapter get() {  
    RestAdapter provided = module.provideRestAdapter(endpointProvider.get(), objectMapperProvider.get());
    // A null adapter from the module becomes an immediate NullPointerException instead of being
    // handed on to dependants.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<RestAdapter> create(CloudApiModule module,
      Provider<Endpoint> endpointProvider,
      Provider<ObjectMapper> objectMapperProvider) {  
    return new CloudApiModule_ProvideRestAdapterFactory(module, endpointProvider, objectMapperProvider);
  }
}

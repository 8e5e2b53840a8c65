/*
 * Depends on nothing but the module: each get() calls HostModule.provideTrustManagers, which
 * builds a new array from the platform trust manager factory.
 */
package com.valnonix.slim.im.core.di;

import dagger.internal.Factory;

import javax.net.ssl.TrustManager;

public final class HostModule_ProvideTrustManagersFactory
    implements Factory<TrustManager[]> {
  private final HostModule module;

  public HostModule_ProvideTrustManagersFactory(HostModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public TrustManager[] get() {    
    // An IllegalStateException thrown by the module propagates out of get() unchanged.
    TrustManager[] provided = module.provideTrustManagers();
    if (provided == null) {
      throw new NullPointerException(
          "Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<TrustManager[]> create(HostModule module) {  
    return new HostModule_ProvideTrustManagersFactory(module);
  }
}

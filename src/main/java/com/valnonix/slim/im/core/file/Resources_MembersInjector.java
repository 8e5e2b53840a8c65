/*
 * Fills the deviceSession field of a Resources object with a value taken from its provider. Being
 * in the same package is what lets it write that field, which is not private.
 */
package com.valnonix.slim.im.core.file;

import com.valnonix.slim.im.core.DeviceSession;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Resources_MembersInjector implements MembersInjector<Resources> {
  private final Provider<DeviceSession> deviceSessionProvider;

  public Resources_MembersInjector(Provider<DeviceSession> deviceSessionProvider) {
    assert deviceSessionProvider != null;
    this.deviceSessionProvider = deviceSessionProvider;
  }

  @Override
  public void injectMembers(Resources instance) {
    // A null target is rejected before the provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked on each injection, so whether repeated injections share a
    // DeviceSession depends on that provider's scoping.
    instance.deviceSession = deviceSessionProvider.get();
  }

  public static MembersInjector<Resources> create(
      Provider<DeviceSession> deviceSessionProvider) {
    return new Resources_MembersInjector(deviceSessionProvider);
  }
}

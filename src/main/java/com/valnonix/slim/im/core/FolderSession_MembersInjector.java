/*
 * Fills FolderSession's injected fields for Dagger. The SessionBase injector runs first, then
 * deviceSession and host are each set from their providers, which decide whether instances are
 * shared.
 */
package com.valnonix.slim.im.core;

import com.valnonix.slim.im.core.protocol.Host;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FolderSession_MembersInjector implements MembersInjector<FolderSession> {
  private final MembersInjector<SessionBase<FolderSession>> supertypeInjector;
  private final Provider<DeviceSession> deviceSessionProvider;
  private final Provider<Host> hostProvider;

  public FolderSession_MembersInjector(
      MembersInjector<SessionBase<FolderSession>> supertypeInjector,
      Provider<DeviceSession> deviceSessionProvider,
      Provider<Host> hostProvider) {  
    // These asserts check for null only when the JVM runs with assertions enabled; otherwise a
    // null provider fails only once injectMembers uses it.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert deviceSessionProvider != null;
    this.deviceSessionProvider = deviceSessionProvider;  
    assert hostProvider != null;
    this.hostProvider = hostProvider;
  }

  @Override
  public void injectMembers(FolderSession instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // SessionBase's fields are filled before FolderSession's own fields.
    supertypeInjector.injectMembers(instance);
    instance.deviceSession = deviceSessionProvider.get();
    instance.host = hostProvider.get();  
  }

  /**
   * Static factory that passes its three arguments to the constructor unchanged.
   */
  public static MembersInjector<FolderSession> create(
      MembersInjector<SessionBase<FolderSession>> supertypeInjector,
      Provider<DeviceSession> deviceSessionProvider,
      Provider<Host> hostProvider) {  
    return new FolderSession_MembersInjector(supertypeInjector, deviceSessionProvider, hostProvider);
  }
}

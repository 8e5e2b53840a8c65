/*
 * Sets FileManager's injected host and cloudService from their providers, with no base-class
 * injector to run first. Each provider's get() is called on every injection.
 */
package com.valnonix.slim.im.core;

import com.valnonix.slim.im.core.file.CloudService;
import com.valnonix.slim.im.core.protocol.Host;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FileManager_MembersInjector implements MembersInjector<FileManager> {
  private final Provider<Host> hostProvider;
  private final Provider<CloudService> cloudServiceProvider;

  public FileManager_MembersInjector(
      Provider<Host> hostProvider, Provider<CloudService> cloudServiceProvider) {
    assert hostProvider != null;
    this.hostProvider = hostProvider;
    assert cloudServiceProvider != null;
    this.cloudServiceProvider = cloudServiceProvider;
  }

  @Override
  public void injectMembers(FileManager instance) {
    // Rejects a null instance with an explicit message before touching any field.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.host = hostProvider.get();
    instance.cloudService = cloudServiceProvider.get();
  }

  public static MembersInjector<FileManager> create(
      Provider<Host> hostProvider, Provider<CloudService> cloudServiceProvider) {
    return new FileManager_MembersInjector(hostProvider, cloudServiceProvider);
  }
}

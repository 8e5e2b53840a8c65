/*
 * TeamSessionProxy_MembersInjector fills a TeamSessionProxy's injectable fields. It runs the
 * supertype injector first and then sets host from its provider. It rejects a null instance with
 * NullPointerException.
 */
package com.valnonix.slim.im.core;

import com.valnonix.slim.im.core.protocol.Host;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TeamSessionProxy_MembersInjector implements MembersInjector<TeamSessionProxy> {
  private final MembersInjector<SessionBase<TeamSessionProxy>> supertypeInjector;
  private final Provider<Host> hostProvider;

  public TeamSessionProxy_MembersInjector(
      MembersInjector<SessionBase<TeamSessionProxy>> supertypeInjector,
      Provider<Host> hostProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert hostProvider != null;
    this.hostProvider = hostProvider;
  }

  @Override
  public void injectMembers(TeamSessionProxy instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base-class members are injected before host, so subclass fields are set last.
    supertypeInjector.injectMembers(instance);
    instance.host = hostProvider.get();
  }

  public static MembersInjector<TeamSessionProxy> create(
      MembersInjector<SessionBase<TeamSessionProxy>> supertypeInjector,
      Provider<Host> hostProvider) {
    return new TeamSessionProxy_MembersInjector(supertypeInjector, hostProvider);
  }
}

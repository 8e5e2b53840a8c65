/*
 * Fills the injectable fields of a MailboxSession: first the logger held by SessionBase, through
 * the supertype injector, then its device session and host from their providers. The static create
 * method and the constructor build the same injector.
 */
package com.valnonix.slim.im.core;

import com.valnonix.slim.im.core.protocol.Host;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MailboxSession_MembersInjector implements MembersInjector<MailboxSession> {
  private final MembersInjector<SessionBase<MailboxSession>> supertypeInjector;
  private final Provider<DeviceSession> deviceSessionProvider;
  private final Provider<Host> hostProvider;

  public MailboxSession_MembersInjector(
      MembersInjector<SessionBase<MailboxSession>> supertypeInjector,
      Provider<DeviceSession> deviceSessionProvider,
      Provider<Host> hostProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails later in injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert deviceSessionProvider != null;
    this.deviceSessionProvider = deviceSessionProvider;
    assert hostProvider != null;
    this.hostProvider = hostProvider;
  }

  @Override
  public void injectMembers(MailboxSession instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base-class fields go first, so the subclass fields are set on an instance whose logger is
    // already present.
    supertypeInjector.injectMembers(instance);
    instance.deviceSession = deviceSessionProvider.get();
    instance.host = hostProvider.get();
  }

  public static MembersInjector<MailboxSession> create(
      MembersInjector<SessionBase<MailboxSession>> supertypeInjector,
      Provider<DeviceSession> deviceSessionProvider,
      Provider<Host> hostProvider) {
    return new MailboxSession_MembersInjector(supertypeInjector, deviceSessionProvider, hostProvider);
  }
}

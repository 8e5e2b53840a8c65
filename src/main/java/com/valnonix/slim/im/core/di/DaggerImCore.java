/*
 * Wires the IM core object graph. The private constructor builds every provider and
 * members-injector once, in dependency order, from the four modules held by the Builder. Bindings
 * wrapped in ScopedProvider are built on their first get() and then reused for the life of this
 * component instance; unwrapped factories call their module method again on every get(). The
 * inject methods fill the fields of objects created elsewhere, and the accessor methods hand out
 * graph roots such as the Host, the DeviceSession, the SessionManager and the EventController.
 */
package com.valnonix.slim.im.core.di;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.im.core.ConversationBase;
import com.valnonix.slim.im.core.ConversationBase_MembersInjector;
import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.core.DeviceSession_MembersInjector;
import com.valnonix.slim.im.core.EventController;
import com.valnonix.slim.im.core.FileManager;
import com.valnonix.slim.im.core.FileManager_MembersInjector;
import com.valnonix.slim.im.core.FolderSession;
import com.valnonix.slim.im.core.FolderSession_MembersInjector;
import com.valnonix.slim.im.core.MailboxSession;
import com.valnonix.slim.im.core.MailboxSession_MembersInjector;
import com.valnonix.slim.im.core.MessageSession;
import com.valnonix.slim.im.core.MessageSession_MembersInjector;
import com.valnonix.slim.im.core.PresenceManager;
import com.valnonix.slim.im.core.PresenceManager_MembersInjector;
import com.valnonix.slim.im.core.ProfileProvider;
import com.valnonix.slim.im.core.ProfileProvider_MembersInjector;
import com.valnonix.slim.im.core.SessionBase;
import com.valnonix.slim.im.core.SessionBase_MembersInjector;
import com.valnonix.slim.im.core.SessionManager;
import com.valnonix.slim.im.core.SessionManager_MembersInjector;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.core.TeamSessionProxy;
import com.valnonix.slim.im.core.TeamSessionProxy_MembersInjector;
import com.valnonix.slim.im.core.TeamSession_MembersInjector;
import com.valnonix.slim.im.core.ThreadConversation;
import com.valnonix.slim.im.core.file.CloudService;
import com.valnonix.slim.im.core.file.Resources;
import com.valnonix.slim.im.core.file.Resources_MembersInjector;
import com.valnonix.slim.im.core.protocol.Connection;
import com.valnonix.slim.im.core.protocol.Connection_MembersInjector;
import com.valnonix.slim.im.core.protocol.Host;
import com.valnonix.slim.im.core.protocol.Host_MembersInjector;
import com.valnonix.slim.im.core.protocol.IMChannel;
import com.valnonix.slim.im.core.protocol.IMChannel_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;

import retrofit.Endpoint;
import retrofit.RestAdapter;

public final class DaggerImCore implements ImCore {
  /**
   * Provider fields hold the bindings; MembersInjector fields hold field-injection logic for types
   * that are constructed outside the graph.
   */
  private Provider<ObjectMapper> provideJsonObjectMapperProvider;
  private Provider<Logger> provideLoggerProvider;
  private Provider<Logger> provideChannelLoggerProvider;
  private MembersInjector<IMChannel> iMChannelMembersInjector;
  private Provider<Connection> provideConnectionProvider;
  private Provider<Host> provideHostModuleProvider;
  private MembersInjector<Host> hostMembersInjector;
  /**
   * Not scoped, so every get() calls HostModule for a new trust-manager array request; both the
   * SSL context factory and Connection injection read from it.
   */
  private Provider<TrustManager[]> provideTrustManagersProvider;
  private MembersInjector<Connection> connectionMembersInjector;
  private Provider<Logger> provideSessionLoggerProvider;
  /**
   * Each SessionBase type argument gets its own injector, but all of them are built from the same
   * scoped session logger, so every session type shares one Logger.
   */
  private MembersInjector<SessionBase<DeviceSession>> sessionBaseDeviceSessionMembersInjector;
  private Provider<DeviceSession> provideSessionProvider;
  private MembersInjector<DeviceSession> deviceSessionMembersInjector;
  private MembersInjector<SessionBase<TeamSession>> sessionBaseTeamSessionMembersInjector;
  private Provider<EventController> provideNotificationControllerProvider;
  private MembersInjector<TeamSession> teamSessionMembersInjector;
  private Provider<Logger> providePresenceLoggerProvider;
  private MembersInjector<PresenceManager> presenceManagerMembersInjector;
  private Provider<Endpoint> provideCloudEndpointProvider;
  private Provider<RestAdapter> provideRestAdapterProvider;
  private Provider<CloudService> provideCloudServiceProvider;
  private MembersInjector<FileManager> fileManagerMembersInjector;
  private MembersInjector<Resources> resourcesMembersInjector;
  private Provider<Logger> provideProfileLoggerProvider;
  private MembersInjector<ProfileProvider> profileProviderMembersInjector;
  private MembersInjector<SessionBase<TeamSessionProxy>> sessionBaseTeamSessionProxyMembersInjector;
  private MembersInjector<TeamSessionProxy> teamSessionProxyMembersInjector;
  private MembersInjector<SessionBase<ConversationBase>> sessionBaseConversationBaseMembersInjector;
  private MembersInjector<ConversationBase> conversationBaseMembersInjector;
  private MembersInjector<SessionBase<ThreadConversation>> sessionBaseThreadConversationMembersInjector;
  private MembersInjector<ThreadConversation> threadConversationMembersInjector;
  private MembersInjector<SessionBase<FolderSession>> sessionBaseFolderSessionMembersInjector;
  private MembersInjector<FolderSession> folderSessionMembersInjector;
  private MembersInjector<SessionBase<MessageSession>> sessionBaseMessageSessionMembersInjector;
  private MembersInjector<MessageSession> messageSessionMembersInjector;
  private MembersInjector<SessionBase<MailboxSession>> sessionBaseMailboxSessionMembersInjector;
  private MembersInjector<MailboxSession> mailboxSessionMembersInjector;
  private MembersInjector<SessionManager> sessionManagerMembersInjector;
  private Provider<SessionManager> provideSessionManagerProvider;
  private Provider<SSLContext> provideSSLContextProvider;
  private Provider<HostnameVerifier> provideHostNameVerifierProvider;

  /**
   * Reached only through Builder.build(), which has already filled in any missing module, so
   * initialize never sees a null module.
   */
  private DaggerImCore(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Uses a default instance of every module; call builder() instead to supply your own.
   */
  public static ImCore create() {  
    return builder().build();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // Each line takes only providers assigned on earlier lines. Fields start as null, so moving an
    // assignment below the line that uses it would hand a null provider to that factory.
    this.provideJsonObjectMapperProvider = ScopedProvider.create(CommonModule_ProvideJsonObjectMapperFactory.create(builder.commonModule));
    this.provideLoggerProvider = ScopedProvider.create(CommonModule_ProvideLoggerFactory.create(builder.commonModule));
    this.provideChannelLoggerProvider = ScopedProvider.create(CommonModule_ProvideChannelLoggerFactory.create(builder.commonModule));
    this.iMChannelMembersInjector = IMChannel_MembersInjector.create(provideChannelLoggerProvider);
    // Trust managers, SSL context and hostname verifier are all unscoped. As a result, each
    // sslContext() call runs HostModule's SSL context method again, and that call first fetches
    // trust managers again.
    this.provideTrustManagersProvider = HostModule_ProvideTrustManagersFactory.create(builder.hostModule);
    this.provideSSLContextProvider = HostModule_ProvideSSLContextFactory.create(builder.hostModule, provideTrustManagersProvider);
    this.provideHostNameVerifierProvider = HostModule_ProvideHostNameVerifierFactory.create(builder.hostModule);
    // The injector keeps the providers themselves, not their values; the values are drawn each
    // time a Connection is injected.
    this.connectionMembersInjector = Connection_MembersInjector.create(provideJsonObjectMapperProvider, provideLoggerProvider, provideSSLContextProvider, provideHostNameVerifierProvider, provideTrustManagersProvider);
    // The connection factory is unscoped, but its only consumer is the scoped Host provider, so in
    // practice it is called once, when the Host is first built.
    this.provideConnectionProvider = HostModule_ProvideConnectionFactory.create(builder.hostModule);
    this.provideHostModuleProvider = ScopedProvider.create(HostModule_ProvideHostModuleFactory.create(builder.hostModule, provideConnectionProvider));
    this.hostMembersInjector = Host_MembersInjector.create(provideLoggerProvider);
    this.provideSessionLoggerProvider = ScopedProvider.create(CommonModule_ProvideSessionLoggerFactory.create(builder.commonModule));
    this.sessionBaseDeviceSessionMembersInjector = SessionBase_MembersInjector.create(provideSessionLoggerProvider);
    // The DeviceSession singleton depends on the Host singleton, so the first session() call also
    // builds the Host if it does not exist yet.
    this.provideSessionProvider = ScopedProvider.create(HostModule_ProvideSessionFactory.create(builder.hostModule, provideHostModuleProvider));
    this.deviceSessionMembersInjector = DeviceSession_MembersInjector.create(sessionBaseDeviceSessionMembersInjector, provideJsonObjectMapperProvider, provideLoggerProvider);
    this.sessionBaseTeamSessionMembersInjector = SessionBase_MembersInjector.create(provideSessionLoggerProvider);
    this.provideNotificationControllerProvider = ScopedProvider.create(TeamModule_ProvideNotificationControllerFactory.create(builder.teamModule));
    // TeamSession fields come from the shared Host, ObjectMapper, logger, DeviceSession and
    // EventController, after the SessionBase injector has set the inherited logger field.
    this.teamSessionMembersInjector = TeamSession_MembersInjector.create(sessionBaseTeamSessionMembersInjector, provideHostModuleProvider, provideJsonObjectMapperProvider, provideLoggerProvider, provideSessionProvider, provideNotificationControllerProvider);
    this.providePresenceLoggerProvider = ScopedProvider.create(CommonModule_ProvidePresenceLoggerFactory.create(builder.commonModule));
    this.presenceManagerMembersInjector = PresenceManager_MembersInjector.create(provideHostModuleProvider, provideJsonObjectMapperProvider, providePresenceLoggerProvider);
    // The cloud chain runs endpoint, then RestAdapter, then CloudService, and every step is
    // scoped. The first FileManager injection therefore fixes the upload host and adapter for the
    // whole lifetime of this component.
    this.provideCloudEndpointProvider = ScopedProvider.create(CloudApiModule_ProvideCloudEndpointFactory.create(builder.cloudApiModule));
    this.provideRestAdapterProvider = ScopedProvider.create(CloudApiModule_ProvideRestAdapterFactory.create(builder.cloudApiModule, provideCloudEndpointProvider, provideJsonObjectMapperProvider));
    this.provideCloudServiceProvider = ScopedProvider.create(CloudApiModule_ProvideCloudServiceFactory.create(builder.cloudApiModule, provideRestAdapterProvider));
    this.fileManagerMembersInjector = FileManager_MembersInjector.create(provideHostModuleProvider, provideCloudServiceProvider);
    this.resourcesMembersInjector = Resources_MembersInjector.create(provideSessionProvider);
    this.provideProfileLoggerProvider = ScopedProvider.create(CommonModule_ProvideProfileLoggerFactory.create(builder.commonModule));
    this.profileProviderMembersInjector = ProfileProvider_MembersInjector.create(provideJsonObjectMapperProvider, provideProfileLoggerProvider);
    this.sessionBaseTeamSessionProxyMembersInjector = SessionBase_MembersInjector.create(provideSessionLoggerProvider);
    this.teamSessionProxyMembersInjector = TeamSessionProxy_MembersInjector.create(sessionBaseTeamSessionProxyMembersInjector, provideHostModuleProvider);
    this.sessionBaseConversationBaseMembersInjector = SessionBase_MembersInjector.create(provideSessionLoggerProvider);
    this.conversationBaseMembersInjector = ConversationBase_MembersInjector.create(sessionBaseConversationBaseMembersInjector, provideJsonObjectMapperProvider, provideSessionProvider, provideHostModuleProvider);
    this.sessionBaseThreadConversationMembersInjector = SessionBase_MembersInjector.create(provideSessionLoggerProvider);
    // ThreadConversation has no injector of its own. It delegates to the SessionBase injector, so
    // injecting one fills only the inherited session logger.
    this.threadConversationMembersInjector =MembersInjectors.delegatingTo(sessionBaseThreadConversationMembersInjector);
    this.sessionBaseFolderSessionMembersInjector = SessionBase_MembersInjector.create(provideSessionLoggerProvider);
    this.folderSessionMembersInjector = FolderSession_MembersInjector.create(sessionBaseFolderSessionMembersInjector, provideSessionProvider, provideHostModuleProvider);
    this.sessionBaseMessageSessionMembersInjector = SessionBase_MembersInjector.create(provideSessionLoggerProvider);
    this.messageSessionMembersInjector = MessageSession_MembersInjector.create(sessionBaseMessageSessionMembersInjector, provideJsonObjectMapperProvider, provideLoggerProvider, provideSessionProvider, provideHostModuleProvider, provideNotificationControllerProvider);
    this.sessionBaseMailboxSessionMembersInjector = SessionBase_MembersInjector.create(provideSessionLoggerProvider);
    this.mailboxSessionMembersInjector = MailboxSession_MembersInjector.create(sessionBaseMailboxSessionMembersInjector, provideSessionProvider, provideHostModuleProvider);
    this.sessionManagerMembersInjector = SessionManager_MembersInjector.create(provideSessionLoggerProvider);
    // The SessionManager singleton is built from the shared Host and DeviceSession. It is separate
    // from sessionManagerMembersInjector, which is used only by inject(SessionManager).
    this.provideSessionManagerProvider = ScopedProvider.create(HostModule_ProvideSessionManagerFactory.create(builder.hostModule, provideHostModuleProvider, provideSessionProvider));
  }

  @Override
  public void inject(Connection connection) {
    // Each inject method fills the injected fields of an existing object. Scoped dependencies give
    // every injected object the same instances, and injecting the same object twice assigns its
    // fields again.
    connectionMembersInjector.injectMembers(connection);
  }

  @Override
  public void inject(Host host) {
    hostMembersInjector.injectMembers(host);
  }

  @Override
  public void inject(IMChannel channel) {
    iMChannelMembersInjector.injectMembers(channel);
  }

  @Override
  public void inject(DeviceSession deviceSession) {
    // The DeviceSession injector was created with the SessionBase injector, so the inherited
    // logger field is set along with the DeviceSession's own fields.
    deviceSessionMembersInjector.injectMembers(deviceSession);
  }

  @Override
  public void inject(TeamSession teamSession) {
    teamSessionMembersInjector.injectMembers(teamSession);
  }

  @Override
  public void inject(PresenceManager presenceManager) {
    presenceManagerMembersInjector.injectMembers(presenceManager);
  }

  @Override
  public void inject(FileManager fileManager) {
    fileManagerMembersInjector.injectMembers(fileManager);
  }

  @Override
  public void inject(Resources resources) {
    resourcesMembersInjector.injectMembers(resources);
  }

  @Override
  public void inject(ProfileProvider profileProvider) {
    profileProviderMembersInjector.injectMembers(profileProvider);
  }

  @Override
  public void inject(TeamSessionProxy teamSessionProxy) {
    teamSessionProxyMembersInjector.injectMembers(teamSessionProxy);
  }

  @Override
  public void inject(ConversationBase conversationBase) {
    conversationBaseMembersInjector.injectMembers(conversationBase);
  }

  @Override
  public void inject(ThreadConversation threadConversation) {
    // Only the SessionBase field is set here, because the delegating injector adds nothing for
    // ThreadConversation itself.
    threadConversationMembersInjector.injectMembers(threadConversation);
  }

  @Override
  public void inject(FolderSession folderSession) {
    folderSessionMembersInjector.injectMembers(folderSession);
  }

  @Override
  public void inject(MessageSession messageSession) {
    messageSessionMembersInjector.injectMembers(messageSession);
  }

  @Override
  public void inject(MailboxSession mailboxSession) {
    mailboxSessionMembersInjector.injectMembers(mailboxSession);
  }

  @Override
  public void inject(SessionManager sessionManager) {
    sessionManagerMembersInjector.injectMembers(sessionManager);
  }

  @Override
  public Host host() {
    // Returns the cached Host; the first call also runs the connection factory to build it.
    return provideHostModuleProvider.get();
  }

  @Override
  public DeviceSession session() {
    // Returns the same DeviceSession on every call to this component, building the Host first if
    // needed.
    return provideSessionProvider.get();
  }

  @Override
  public ObjectMapper objectMapper() {
    // Returns the single mapper configured by CommonModule, the same one injected into sessions,
    // Connection and the cloud RestAdapter.
    return provideJsonObjectMapperProvider.get();
  }

  @Override
  public SessionManager sessionManager() {
    // The first call builds the Host and DeviceSession if they are not yet built, then caches the
    // SessionManager.
    return provideSessionManagerProvider.get();
  }

  @Override
  public EventController eventController() {
    return provideNotificationControllerProvider.get();
  }

  @Override
  public SSLContext sslContext() {
    // Not cached, so each call goes back to HostModule for a fresh SSL context request.
    return provideSSLContextProvider.get();
  }

  @Override
  public HostnameVerifier hostnameVerifier() {
    // Also unscoped, so HostModule is asked for a verifier on every call.
    return provideHostNameVerifierProvider.get();
  }

  /**
   * Every module is optional. Any module left unset is replaced with a new default instance at
   * build time.
   */
  public static final class Builder {
    private HostModule hostModule;
    private CommonModule commonModule;
    private CloudApiModule cloudApiModule;
    private TeamModule teamModule;

    private Builder() {  
    }

    /**
     * Each build() creates a separate component with its own scoped providers, so two built
     * components never share singletons such as the Host or the ObjectMapper.
     */
    public ImCore build() {  
      if (hostModule == null) {
        this.hostModule = new HostModule();
      }
      if (commonModule == null) {
        this.commonModule = new CommonModule();
      }
      if (cloudApiModule == null) {
        this.cloudApiModule = new CloudApiModule();
      }
      if (teamModule == null) {
        this.teamModule = new TeamModule();
      }
      return new DaggerImCore(this);
    }

    /**
     * A null module is rejected at once with an NPE naming the module. Calling a setter again
     * replaces the earlier module.
     */
    public Builder hostModule(HostModule hostModule) {  
      if (hostModule == null) {
        throw new NullPointerException("hostModule");
      }
      this.hostModule = hostModule;
      return this;
    }

    public Builder commonModule(CommonModule commonModule) {  
      if (commonModule == null) {
        throw new NullPointerException("commonModule");
      }
      this.commonModule = commonModule;
      return this;
    }

    public Builder cloudApiModule(CloudApiModule cloudApiModule) {  
      if (cloudApiModule == null) {
        throw new NullPointerException("cloudApiModule");
      }
      this.cloudApiModule = cloudApiModule;
      return this;
    }

    public Builder teamModule(TeamModule teamModule) {  
      if (teamModule == null) {
        throw new NullPointerException("teamModule");
      }
      this.teamModule = teamModule;
      return this;
    }
  }
}

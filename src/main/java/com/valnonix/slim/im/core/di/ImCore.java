/*
 * Dagger component joining HostModule, CommonModule, CloudApiModule and TeamModule into one graph.
 * It exposes a few objects from that graph and fills the @Inject fields of objects created
 * elsewhere. Singleton bindings live as long as the component instance, and Initializer holds one
 * instance for the process, so callers of Initializer.get() share the same Host, DeviceSession,
 * SessionManager and EventController. Objects such as Resources call inject(this) from their own
 * constructors to pull dependencies from it.
 */
package com.valnonix.slim.im.core.di;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.im.core.ConversationBase;
import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.core.EventController;
import com.valnonix.slim.im.core.FileManager;
import com.valnonix.slim.im.core.FolderSession;
import com.valnonix.slim.im.core.MailboxSession;
import com.valnonix.slim.im.core.MessageSession;
import com.valnonix.slim.im.core.PresenceManager;
import com.valnonix.slim.im.core.ProfileProvider;
import com.valnonix.slim.im.core.SessionManager;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.core.TeamSessionProxy;
import com.valnonix.slim.im.core.ThreadConversation;
import com.valnonix.slim.im.core.file.Resources;
import com.valnonix.slim.im.core.protocol.Connection;
import com.valnonix.slim.im.core.protocol.Host;
import com.valnonix.slim.im.core.protocol.IMChannel;

import dagger.Component;

import javax.inject.Singleton;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

@Singleton
@Component(modules = {
        HostModule.class,
        CommonModule.class,
        CloudApiModule.class,
        TeamModule.class
})
public interface ImCore {
    // Interface fields are implicitly public static final, so these strings are shared constants
    // reachable as ImCore.LOGGER_CHANNEL and so on.
    String LOGGER_CHANNEL = "Channel";

    String LOGGER_PROTOCOL = "SlimPTL";

    String LOGGER_SESSION = "Session";

    String LOGGER_PROFILE = "Profile";

    String LOGGER_PRESENCE = "Presence";

    Host host();

    DeviceSession session();

    SessionManager sessionManager();

    EventController eventController();

    ObjectMapper objectMapper();

    // The SSLContext binding is unscoped in HostModule, so each call reruns the module method and
    // returns a newly built SSLContext.
    SSLContext sslContext();

    HostnameVerifier hostnameVerifier();

    // Each inject overload sets the @Inject fields of the given object. The overload is chosen by
    // the argument's declared type, so a subclass passed as its parent type gets only the parent's
    // fields filled.
    void inject(final Resources resources);

    void inject(final Connection connection);

    void inject(final Host host);

    void inject(final IMChannel channel);

    void inject(final ConversationBase conversationBase);

    void inject(final TeamSession session);

    void inject(final TeamSessionProxy session);

    void inject(final SessionManager sessionManager);

    void inject(final DeviceSession session);

    void inject(final ProfileProvider profileProvider);

    void inject(final ThreadConversation conversation);

    void inject(final FolderSession session);

    void inject(final MessageSession session);

    void inject(final MailboxSession session);

    void inject(FileManager fileManager);

    void inject(PresenceManager presenceManager);

    final class Initializer {
        /**
         * The component is built when Initializer is first used. Class initialization guarantees
         * this happens once and makes the result visible to all threads without extra locking.
         */
        private static final ImCore imCore = DaggerImCore.builder().build();

        public static ImCore get() {
            return imCore;
        }
    }
}

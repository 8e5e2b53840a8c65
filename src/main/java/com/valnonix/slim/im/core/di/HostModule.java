/*
 * Dagger module wiring the protocol layer and its TLS settings: a Connection feeds a Host, the
 * Host feeds a DeviceSession, and both feed a SessionManager. Host, DeviceSession and
 * SessionManager are @Singleton, so the component builds each once and shares it. Connection, the
 * trust managers, SSLContext and HostnameVerifier are unscoped and are rebuilt on every request.
 * The trust-manager array from provideTrustManagers is what provideSSLContext receives.
 */
package com.valnonix.slim.im.core.di;

import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.core.SessionManager;
import com.valnonix.slim.im.core.protocol.Connection;
import com.valnonix.slim.im.core.protocol.Host;

import dagger.Provides;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.inject.Singleton;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

@dagger.Module
final class HostModule {
    @Provides
    @Singleton
    public Host provideHostModule(Connection connection) {
        return new Host(connection);
    }

    @Provides
    @Singleton
    public DeviceSession provideSession(Host host) {
        return new DeviceSession(host);
    }

    @Provides
    @Singleton
    public SessionManager provideSessionManager(Host host, DeviceSession session) {
        return new SessionManager(host, session);
    }

    @Provides
    public Connection provideConnection() {
        return new Connection();
    }

    @Provides
    public TrustManager[] provideTrustManagers() {
        // Platform default trust managers, backed by the system trust store
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // Wrapping in an unchecked exception keeps the @Provides signature plain. The failure
            // surfaces at whoever first requests the trust managers.
            throw new IllegalStateException(e);
        }
    }

    @Provides
    public SSLContext provideSSLContext(TrustManager[] trustManagers) {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is offered. Trust decisions come from
            // the injected trust managers, and a fresh SecureRandom seeds the context.
            sslContext.init(null, trustManagers, new java.security.SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
            sslContext = null;
        }
        return sslContext;
    }

    @Provides
    public HostnameVerifier provideHostNameVerifier() {
        // Returns the JVM-wide default verifier, so anything set through
        // HttpsURLConnection.setDefaultHostnameVerifier before this runs is what callers receive.
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}

/*
 * Fills the injected fields of Connection: it keeps one provider per field and, on injectMembers,
 * assigns each protected field a value taken from its provider. create is a static factory that
 * takes the same providers as the constructor.
 */
package com.valnonix.slim.im.core.protocol;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;

import javax.inject.Provider;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;

public final class Connection_MembersInjector implements MembersInjector<Connection> {
  private final Provider<ObjectMapper> objectMapperProvider;
  private final Provider<Logger> loggerProvider;
  private final Provider<SSLContext> sslContextProvider;
  private final Provider<HostnameVerifier> hostnameVerifierProvider;
  private final Provider<TrustManager[]> trustManagersProvider;

  public Connection_MembersInjector(
      Provider<ObjectMapper> objectMapperProvider,
      Provider<Logger> loggerProvider,
      Provider<SSLContext> sslContextProvider,
      Provider<HostnameVerifier> hostnameVerifierProvider,
      Provider<TrustManager[]> trustManagersProvider) {
    // These null checks run only when the JVM has assertions enabled.
    assert objectMapperProvider != null;
    this.objectMapperProvider = objectMapperProvider;
    assert loggerProvider != null;
    this.loggerProvider = loggerProvider;
    assert sslContextProvider != null;
    this.sslContextProvider = sslContextProvider;
    assert hostnameVerifierProvider != null;
    this.hostnameVerifierProvider = hostnameVerifierProvider;
    assert trustManagersProvider != null;
    this.trustManagersProvider = trustManagersProvider;
  }

  @Override
  public void injectMembers(Connection instance) {
    // Checked explicitly, so a null instance fails even without assertions enabled.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Calls get() once per injection; whether instances are shared between connections depends on
    // how each provider is bound.
    instance.objectMapper = objectMapperProvider.get();
    instance.logger = loggerProvider.get();
    instance.sslContext = sslContextProvider.get();
    instance.hostnameVerifier = hostnameVerifierProvider.get();
    instance.trustManagers = trustManagersProvider.get();
  }

  public static MembersInjector<Connection> create(
      Provider<ObjectMapper> objectMapperProvider,
      Provider<Logger> loggerProvider,
      Provider<SSLContext> sslContextProvider,
      Provider<HostnameVerifier> hostnameVerifierProvider,
      Provider<TrustManager[]> trustManagersProvider) {
    return new Connection_MembersInjector(
        objectMapperProvider,
        loggerProvider,
        sslContextProvider,
        hostnameVerifierProvider,
        trustManagersProvider);
  }
}

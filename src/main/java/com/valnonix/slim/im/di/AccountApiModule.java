package com.valnonix.slim.im.di;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.im.account.AccountService;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.preferences.AccountPreferences;
import com.squareup.okhttp.OkHttpClient;

import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import retrofit.Endpoint;
import retrofit.Endpoints;
import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.converter.JacksonConverter;

/**
 * Each request to an unscoped provider here builds a new instance. Only the endpoint, object
 * mapper, rest adapter and service are cached per component.
 */
@dagger.Module
public final class AccountApiModule {

    @Provides @Named(SlimIM.ADAPTER_ACCOUNT)
    Client provideClient(@Named(SlimIM.ADAPTER_ACCOUNT) OkHttpClient client) {
        return new OkClient(client);
    }

    @Provides @Named(SlimIM.ADAPTER_ACCOUNT)
    SSLSocketFactory provideSSLSocketFactory(@Named(SlimIM.ADAPTER_ACCOUNT) SSLContext sslContext) {
        return sslContext.getSocketFactory();
    }

    /**
     * ImCore.Initializer is read when a binding is resolved, not when the component is built.
     * ImCore only has to be ready before the first account client or socket factory is requested.
     */
    @Provides @Named(SlimIM.ADAPTER_ACCOUNT) SSLContext provideSSLContext() {
        return ImCore.Initializer.get().sslContext();
    }

    @Provides @Named(SlimIM.ADAPTER_ACCOUNT) HostnameVerifier provideHostnameVerifier() {
        return ImCore.Initializer.get().hostnameVerifier();
    }

    /**
     * Builds a new client on every call. The singleton RestAdapter keeps the one it received
     * first.
     */
    @Provides @Named(SlimIM.ADAPTER_ACCOUNT)
    OkHttpClient provideOkHttpClient(@Named(SlimIM.ADAPTER_ACCOUNT) SSLSocketFactory sslSocketFactory,
                                     @Named(SlimIM.ADAPTER_ACCOUNT) HostnameVerifier hostnameVerifier) {
        final OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setSslSocketFactory(sslSocketFactory);
        okHttpClient.setHostnameVerifier(hostnameVerifier);

        return okHttpClient;
    }

    /**
     * Singleton, so the account server URL is read only once. A later change in AccountPreferences
     * does not reach the adapter for this component's lifetime.
     */
    @Singleton @Provides @Named(SlimIM.ADAPTER_ACCOUNT)
    Endpoint provideEndpoint(AccountPreferences accountPreferences) {
        String url = accountPreferences.getAccountServer();
        return Endpoints.newFixedEndpoint(url);
    }

    @Singleton @Provides
    ObjectMapper provideObjectMapper() {
        return ImCore.Initializer.get().objectMapper();
    }

    @Singleton @Provides @Named(SlimIM.ADAPTER_ACCOUNT)
    RestAdapter provideRestAdapter(@Named(SlimIM.ADAPTER_ACCOUNT) Endpoint endpoint,
                                          @Named(SlimIM.ADAPTER_ACCOUNT) Client httpClient, ObjectMapper objectMapper) {
        return new RestAdapter.Builder().setEndpoint(endpoint).setClient(httpClient).setLogLevel(RestAdapter.LogLevel.NONE)
                .setConverter(new JacksonConverter(objectMapper)).build();
    }

    @Singleton @Provides
    AccountService provideAccountService(@Named(SlimIM.ADAPTER_ACCOUNT) RestAdapter accountRestAdapter) {
        return accountRestAdapter.create(AccountService.class);
    }
    
}

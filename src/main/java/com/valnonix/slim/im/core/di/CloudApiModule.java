package com.valnonix.slim.im.core.di;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.im.core.file.CloudService;

import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

import retrofit.Endpoint;
import retrofit.Endpoints;
import retrofit.RestAdapter;
import retrofit.converter.JacksonConverter;

/**
 * Client for the cloud upload host. The "Cloud" name keeps its Endpoint and RestAdapter
 * apart from other bindings of those types.
 */
@dagger.Module
final class CloudApiModule {
    public static final String ADAPTER_CLOUD = "Cloud";

    @Provides @Named(ADAPTER_CLOUD)
    @Singleton
    Endpoint provideCloudEndpoint() {
        // The upload host is the "upload_server" setting, read when the first upload client is built.
        return Endpoints.newFixedEndpoint(SlimApp.get().preferences().getUploadServer());
    }

    @Provides @Named(ADAPTER_CLOUD)
    @Singleton
    RestAdapter provideRestAdapter(@Named(ADAPTER_CLOUD) Endpoint apiEndpoint,
                                   ObjectMapper mapper) {
        // Reuses the shared ObjectMapper, so its lenient parsing rules apply to cloud responses.
        // Headers and arguments are logged under the "Cloud" tag.
        return new RestAdapter.Builder()
                .setEndpoint(apiEndpoint)
                .setLogLevel(RestAdapter.LogLevel.HEADERS_AND_ARGS).setLog(msg -> Log.d(ADAPTER_CLOUD, msg))
                .setConverter(new JacksonConverter(mapper))
                .build();
    }

    @Provides @Singleton
    CloudService provideCloudService(@Named(ADAPTER_CLOUD) RestAdapter restAdapter) {
        return restAdapter.create(CloudService.class);
    }
}

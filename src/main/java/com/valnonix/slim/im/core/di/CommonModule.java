/*
 * Supplies one shared Jackson ObjectMapper and the SLF4J loggers. Each logger binding is told
 * apart by a @Named qualifier that matches its logger name, and the unnamed binding uses the
 * "SlimPTL" logger.
 */
package com.valnonix.slim.im.core.di;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.guava.GuavaModule;

import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common module for Jackson, logger
 */
@dagger.Module
final class CommonModule {
    @Provides @Singleton
    public ObjectMapper provideJsonObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Objects with no serializable properties are written as {} instead of throwing, and Date
        // map keys are written as text rather than epoch numbers.
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        mapper.disable(SerializationFeature.WRITE_DATE_KEYS_AS_TIMESTAMPS);
        // Enums are written through toString(), so changing an enum's toString() changes the JSON
        // it produces.
        mapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);

        // Incoming fields with no matching property are ignored, and an empty array where an
        // object is expected is read as null.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.enable(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT);
        // Properties whose value is null are left out of written JSON.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        mapper.registerModule(new GuavaModule());
        return mapper;
    }

    @Provides @Singleton
    public Logger provideLogger() {
        return LoggerFactory.getLogger("SlimPTL");
    }

    @Named("Channel")
    @Provides @Singleton
    public Logger provideChannelLogger() {
        return LoggerFactory.getLogger("Channel");
    }

    @Named("Session")
    @Provides @Singleton
    public Logger provideSessionLogger() {
        return LoggerFactory.getLogger("Session");
    }

    @Named("Presence")
    @Provides @Singleton
    public Logger providePresenceLogger() {
        return LoggerFactory.getLogger("Presence");
    }

    @Named("Profile")
    @Provides @Singleton
    public Logger provideProfileLogger() {
        return LoggerFactory.getLogger("Profile");
    }
}

/*
 * Sets the object mapper and logger fields of a ProfileProvider from their providers, with no
 * supertype step.
 */
package com.valnonix.slim.im.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.slf4j.Logger;

public final class ProfileProvider_MembersInjector implements MembersInjector<ProfileProvider> {
  private final Provider<ObjectMapper> objectMapperProvider;
  private final Provider<Logger> loggerProvider;

  public ProfileProvider_MembersInjector(
      Provider<ObjectMapper> objectMapperProvider,
      Provider<Logger> loggerProvider) {
    // These null checks run only when assertions are enabled.
    assert objectMapperProvider != null;
    this.objectMapperProvider = objectMapperProvider;
    assert loggerProvider != null;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public void injectMembers(ProfileProvider instance) {
    // A null target fails fast with an explicit message instead of a bare dereference below.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.objectMapper = objectMapperProvider.get();
    instance.logger = loggerProvider.get();
  }

  public static MembersInjector<ProfileProvider> create(
      Provider<ObjectMapper> objectMapperProvider,
      Provider<Logger> loggerProvider) {
    // Static factory that only wraps the constructor.
    return new ProfileProvider_MembersInjector(objectMapperProvider, loggerProvider);
  }
}

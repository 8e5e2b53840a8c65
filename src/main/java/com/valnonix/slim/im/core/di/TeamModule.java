/*
 * Supplies one EventController per component, since the binding is @Singleton, and
 * ImCore.eventController() exposes it.
 */
package com.valnonix.slim.im.core.di;

import com.valnonix.slim.im.core.EventController;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
class TeamModule {
    @Singleton
    @Provides
    public EventController provideNotificationController() {
        return new EventController();
    }
}

package com.valnonix.slim.im.core.di;

import com.valnonix.slim.im.core.EventController;

import dagger.internal.Factory;

/**
 * Builds a new EventController on each get(); DaggerImCore keeps one through a ScopedProvider.
 */
public final class TeamModule_ProvideNotificationControllerFactory implements Factory<EventController> {
  private final TeamModule module;

  public TeamModule_ProvideNotificationControllerFactory(TeamModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public EventController get() {
    EventController provided = module.provideNotificationController();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<EventController> create(TeamModule module) {
    return new TeamModule_ProvideNotificationControllerFactory(module);
  }
}

/*
 * Tracks team members' online presence over a dedicated host channel. The constructor injects
 * dependencies, registers and opens the channel, then subscribes to its pushed events.
 * getPresences combines those pushes with one GetPresence request, and every list it emits passes
 * through updatePresence, which copies each status onto the matching user profiles fetched from
 * the team session. All subscriptions live in one composite, which dispose clears before
 * completing the stream and releasing the channel.
 */
package com.valnonix.slim.im.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.common.models.im.CommandType;
import com.valnonix.slim.common.models.im.UserPresence;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.core.protocol.Channel;
import com.valnonix.slim.im.core.protocol.Host;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

public class PresenceManager {
  @Inject
  protected Host host;

  @Inject
  @Named("Presence")
  protected Logger logger;

  @Inject
  protected ObjectMapper objectMapper;

  /**
   * Owns every subscription this object starts, so dispose can cancel them together.
   */
  private final CompositeSubscription subscriptions = new CompositeSubscription();
  private final BehaviorSubject<ImmutableList<UserPresence>> userPresencesSubject =
      BehaviorSubject.create();

  private final Channel<JsonNode> channel;
  private final TeamSession teamSession;

  PresenceManager(TeamSession teamSession) {
    // Injection must happen before the next lines, since host is read to register the channel.
    ImCore.Initializer.get().inject(this);
    this.teamSession = teamSession;

    channel = host.registerChannel(11L, teamSession.getProfile().id, "presence");
    channel.open();
    setupNotification();
  }

  private void setupNotification() {
    subscriptions.add(channel
                          .getEvent()
                          .subscribe(res -> handleNotification(res))
    );
  }

  final void handleNotification(JsonNode res) {
    final ImmutableList<UserPresence> notifications =
        objectMapper.convertValue(res.get("events"),
            objectMapper.getTypeFactory()
                .constructCollectionType(ImmutableList.class, UserPresence.class));
    // Events arriving while nobody observes are discarded rather than kept for later subscribers.
    if (userPresencesSubject.hasObservers()) {
      userPresencesSubject.onNext(notifications);
    }
  }

  public Observable<ImmutableList<UserPresence>> getPresences() {
    return Observable.merge(userPresencesSubject,
            channel.request(CommandType.GetPresence,
                (res) -> objectMapper.convertValue(res.get("presence"),
                    objectMapper.getTypeFactory().constructCollectionType(
                        ImmutableList.class, UserPresence.class))))
                     .doOnNext(presences -> updatePresence(presences));
  }

  final void updatePresence(ImmutableList<UserPresence> presences) {
    // Blocks only on an in-memory list; an empty input yields an empty list, which the size check
    // then skips.
    final List<Long> users = Observable.from(presences).map(x -> x.id).toList().toBlocking().firstOrDefault(null);
    if (users != null && users.size() > 0) {
      subscriptions.add(Observable.just(presences)
          .flatMap(x -> teamSession.getUsers(users))
          .flatMap(
              gotUsers -> Observable.create(
                  subscriber -> {
                    for (UserPresence presence: presences) {
                      for (UserProfile u: gotUsers) {
                        if (presence.id == u.id) {
                          u.onlineStatus = presence.status;
                          logger.info("update presence for user '{}': {}", u.name, u.onlineStatus);
                        }
                      }
                    }
                    subscriber.onCompleted();
                  }))
          .subscribe()
      );
    }
  }

  /**
   * Order: cancel running work, then complete the stream for its observers, then release the
   * channel; close only closes the channel and leaves subscriptions and stream in place.
   */
  void dispose() {
    subscriptions.clear();
    userPresencesSubject.onCompleted();
    host.disposeChannel(channel.getChannelId());
  }

  void close() {
    channel.close();
  }

}

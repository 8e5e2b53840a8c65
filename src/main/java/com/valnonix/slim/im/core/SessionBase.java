/*
 * Drives a session's lifecycle through Init, Opening, Opened and Closed, held in an atomic
 * reference. wakeup moves Init to Opening and returns one cached, shared stream built from the
 * subclass's createWakeupObservable; its first item marks the session Opened. A Closed session is
 * reset to Init and woken again, and close drops the cached stream so the next wakeup builds a
 * fresh one.
 */
package com.valnonix.slim.im.core;

import com.valnonix.slim.common.models.im.CommandType;
import com.valnonix.slim.im.core.protocol.Channel;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;

import rx.Observable;
import rx.functions.Func1;

public abstract class SessionBase<T extends SessionBase> implements Session<T> {
  @Inject
  @Named("Session")
  Logger logger;

  private enum Status {
    Init,
    Opening,
    Opened,
    Closed,
  }

  private final AtomicReference<Status> sessionStatus = new AtomicReference<>(Status.Init);

  public boolean isAlive() {
    return sessionStatus.get() == Status.Opened;
  }

  protected <M> Observable<T> wakeup(Channel<M> channel, Func1<? super M, T> wakeupFunc) {
    return channel.request(CommandType.Wakeup, createWakeupData(), wakeupFunc);
  }

  private volatile Observable<T> wakeupObservable;
  /**
   * Synchronized so concurrent callers build at most one stream; the callbacks sit after share, so
   * they run once per subscriber, and a second subscriber finds Opened and takes the warning
   * branch.
   */
  private synchronized Observable<T> getWakeupObservable() {
    if (wakeupObservable == null) {
      wakeupObservable = createWakeupObservable()
          .share()
          .doOnError(err -> logger.error("{} wakeup failed: ", this.getClass().getSimpleName(), err))
          .doOnNext(res -> {
            if (sessionStatus.compareAndSet(Status.Opening, Status.Opened)) {
              logger.info("{} is alive!", this.getClass().getSimpleName());
            } else {
              logger.warn("completed, but {} is {}", this.getClass().getSimpleName(), sessionStatus.get());
              sessionStatus.set(Status.Opened);
            }
          });
    }
    return wakeupObservable;
  }

  @Override
  public Observable<T> wakeup() {
    logger.info("wakeup: {}, current status is {}.", this.getClass().getSimpleName(), sessionStatus.get());
    // Opening falls through to the cached stream, so callers arriving mid-wakeup join it. Example:
    // Closed goes to reactive, which sets Init, and the recursive wakeup then wins the
    // Init-to-Opening swap.
    return (sessionStatus.compareAndSet(Status.Init, Status.Opening)) ?
        getWakeupObservable() :
        sessionStatus.get() == Status.Opened ? Observable.just((T)this) :
            sessionStatus.get() == Status.Closed ? reactive() : getWakeupObservable();
  }

  private Observable<T> reactive() {
    logger.info("reactive: {}, current status is {}.", this.getClass().getSimpleName(), sessionStatus.get());
    resetStatus();
    return wakeup();
  }

  private void resetStatus() {
    logger.info("reset {} status to Status.Init", this.getClass().getSimpleName());
    wakeupObservable = null;
    sessionStatus.set(Status.Init);
  }

  @Override
  public void close() {
    if (sessionStatus.get() != Status.Closed) {
      logger.info("{} close as Status.Closed", this.getClass().getSimpleName());
      wakeupObservable = null;
      sessionStatus.set(Status.Closed);
    }
  }

  @Override
  public void dispose() {
    close();
    logger.info("dispose: {}, current status is {}.", this.getClass().getSimpleName(), sessionStatus.get());
  }

  protected abstract Observable<T> createWakeupObservable();
  protected abstract ImmutableMap<String, Object> createWakeupData();
}

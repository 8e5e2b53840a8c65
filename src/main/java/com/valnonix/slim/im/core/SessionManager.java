/*
 * Runs the session open sequence: it opens a host connection, wakes the device session, wakes the
 * team session built from the current team user and loads that team's conversations. Status is
 * kept in an atomic reference for quick synchronous checks and mirrored to a behavior subject for
 * observers. Each woken device, team and conversation is published on a shared event bus, and
 * onDeviceWakeup and onTeamWakeup filter that bus by type. The composite subscription holds the
 * running chain, so close and dispose can cancel it before releasing the sessions and the host.
 */
package com.valnonix.slim.im.core;

import static com.valnonix.slim.im.core.SessionManager.SessionStatus.*;

import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.core.protocol.Host;

import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public final class SessionManager {

    public enum SessionStatus {
        Init,
        Opening,
        ReOpening,
        Opened,
        Failed,
        Closed,
        NoNetWork
    }

    @Inject
    @Named("Session")
    Logger logger;
    private final AtomicReference<SessionStatus> status = new AtomicReference<>(Init);
    /**
     * A BehaviorSubject replays the latest status to each new subscriber, so a late observer first
     * receives the current value, starting with Init.
     */
    private final BehaviorSubject<SessionStatus> statusSubject = BehaviorSubject.create(Init);
    /**
     * Holds the open chain so that clear() unsubscribes it before a new open, a close or a
     * dispose.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();

    private final Host host;
    private final DeviceSession deviceSession;

    public SessionManager(Host host, DeviceSession deviceSession) {
        this.host = host;
        this.deviceSession = deviceSession;
        ImCore.Initializer.get().inject(this);
    }

    public Observable<SessionStatus> sessionStatusChange() {
        return statusSubject;
    }

    public boolean isOpened() {
        return status.get() == Opened;
    }

    /**
     * When already opened, the device session is republished so listeners get a wakeup event
     * again, and nothing reconnects; a call made while Opening or ReOpening is dropped.
     */
    public void open(String hostServer, long hostId, String secToken) {
        if (isOpened()) {
            SessionEvent.Events.publish(deviceSession);
            return;
        }
        if (status.get() == Opening
                || status.get() == ReOpening) {
            return;
        }
        // A host that cannot recover sends status back to Init, and observers see Init before
        // ReOpening.
        if (!host.isRecoverable()) {
            resetStatus();
        }
        // Cancels any earlier chain that is still subscribed, so two chains cannot race to set the
        // status.
        compositeSubscription.clear();
        status.set(ReOpening);
        statusSubject.onNext(status.get());
        // If the device has no team, WakeupDevice yields an empty stream, so the chain completes
        // without waking a team and SessionSubscriber.onCompleted reports Failed; any error
        // anywhere reports Failed through onError.
        compositeSubscription.add(
                host.open(hostServer, hostId, secToken)
                        .flatMap((Func1<Host, Observable<DeviceSession>>) openedHost -> deviceSession.wakeup())
                        .doOnNext(wokenDevice -> SessionEvent.Events.publish(wokenDevice))
                        .flatMap(new WakeupDevice())
                        .map(device -> deviceSession.getCurrentTeamUser())
                        .map(teamUser -> deviceSession.createTeamSession(teamUser))
                        .flatMap(teamSession -> teamSession.wakeup())
                        .doOnNext(wokenTeam -> SessionEvent.Events.publish(wokenTeam))
                        .compose(loadRecentConversations)
                        .subscribe(new SessionSubscriber())
        );
    }

    /**
     * Status becomes Closed before the chain is unsubscribed, so a second call only logs a
     * warning.
     */
    public void close() {
        if (status.get() != Closed) {
            status.set(Closed);
            statusSubject.onNext(ReOpening);
            compositeSubscription.clear();
            deviceSession.close();
            TeamSession currentTeamSession = deviceSession.getCurrentTeamSession();
            if (currentTeamSession != null) {
                currentTeamSession.close();
            }
            host.close();
        } else {
            logger.warn("sessions are already closed!!!");
        }
    }

    private void resetStatus() {
        status.set(Init);
        statusSubject.onNext(Init);
    }

    /**
     * Unlike close, this runs unconditionally and returns status to Init, so a later open starts
     * from scratch; the team session is disposed before the device session.
     */
    public void dispose() {
        resetStatus();
        compositeSubscription.clear();
        host.close();
        TeamSession currentTeamSession = deviceSession.getCurrentTeamSession();
        if (currentTeamSession != null) {
            currentTeamSession.dispose();
        }
        deviceSession.dispose();
        System.gc();
    }

    public Observable<DeviceSession> onDeviceWakeup() {
        return SessionEvent.Events.ofType(DeviceSession.class);
    }

    /**
     * Returns true after republishing the current team only when status is Opened.
     */
    public boolean wakeupTeam() {
        if (isOpened()) {
            SessionEvent.Events.publish(getCurrentTeam());
            return true;
        }
        return false;
    }

    public Observable<TeamSession> onTeamWakeup() {
        return SessionEvent.Events.ofType(TeamSession.class);
    }

    private TeamSession getCurrentTeam() {
        return deviceSession.getCurrentTeamSession();
    }

    /**
     * A single-constant enum serving as one process-wide bus; a PublishSubject does not replay, so
     * subscribers see only events published after they subscribe.
     */
    enum SessionEvent {
        Events;

        private final PublishSubject<Object> sessionSubject = PublishSubject.create();

        public void publish(Object value) {
            sessionSubject.onNext(value);
        }

        /**
         * Filters by runtime class, e.g. ofType(TeamSession.class) passes TeamSession instances
         * and drops conversations and device sessions.
         */
        public final <RM> Observable<RM> ofType(Class<RM> type) {
            return sessionSubject.ofType(type);
        }

        /**
         * Completes the bus for every current subscriber.
         */
        public void stop() {
            sessionSubject.onCompleted();
        }
    }

    /**
     * Each team session's conversation collection is expanded into individual items, each cast to
     * Conversation.
     */
    static final Observable.Transformer<TeamSession, Conversation> loadRecentConversations =
            teamSessionObservable -> teamSessionObservable.flatMap(teamSession -> teamSession.getAllConversationsInternal())
                    .flatMap(Observable::from)
                    .cast(Conversation.class);

    /**
     * Decides the final status: completion counts as Opened only if the device has a team.
     */
    final class SessionSubscriber<T extends Conversation> extends Subscriber<T> {

        @Override
        public void onCompleted() {
            if (deviceSession.hasTeam()) {
                logger.info("all session wakeup completed");
                status.set(Opened);
                statusSubject.onNext(Opened);
            } else {
                logger.warn("device wakeup without team");
                status.set(Failed);
                statusSubject.onNext(Failed);
            }
        }

        @Override
        public void onError(Throwable e) {
            logger.error("session wakeup failed: ", e);
            status.set(Failed);
            statusSubject.onNext(Failed);
        }

        @Override
        public void onNext(T t) {
            SessionEvent.Events.publish(t);
            logger.info("session '{}' wakeup successfully", t);
        }
    }

    /**
     * Lets a device session through only when it has a team.
     */
    final class WakeupDevice implements Func1<DeviceSession, Observable<DeviceSession>> {
        @Override
        public Observable<DeviceSession> call(DeviceSession deviceSession) {
            if (!deviceSession.hasTeam()) {
                return Observable.empty();
            }
            return Observable.just(deviceSession);
        }
    }
}

/*
 * Wraps one socket Connection as a host: it registers itself as the connection's listener, turns
 * connection callbacks into a Status held in an AtomicReference and pushed to statusSubject, and
 * forwards incoming JSON to messageSubject. open() stores the id and token that the listener
 * getters report, starts the connection and returns an Observable that settles once the status
 * leaves Opening. Channels are kept in a map by channel id, and sendMessageToChannel sends through
 * the same connection using a channel's app and data source ids. Wake lock events go to the
 * optional Callback.
 */
package com.valnonix.slim.im.core.protocol;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.common.models.im.MessagingException;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.core.models.MailEvent;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.slf4j.Logger;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

/**
 * 连接代理的一项服务（一条socket）称为host。
 *
 *
 * 一个host对应一条socket连接。一个host上可注册多个channel。
 */
public class Host implements Connection.ConnectionListener {

    @Inject
    protected Logger logger;

    /**
     * Both subjects are hot: a subscriber sees only values pushed after it subscribes.
     */
    private final PublishSubject<Status> statusSubject = PublishSubject.create();
    private final PublishSubject<JsonNode> messageSubject = PublishSubject.create();

    /**
     * Starts as Init and is changed by open(), close() and the connection callbacks, with
     * compareAndSet where one particular transition is expected.
     */
    private final AtomicReference<Status> status = new AtomicReference<>(Status.Init);

    private final Connection connection;

    private Callback callback;

    /**
     * hostId and secToken stay 0 and null until open() sets them, and are read back through the
     * listener getters.
     */
    private long hostId;
    private String secToken;

    /**
     * The linked map keeps registration order; registering a second channel with the same id
     * replaces the first in the first one's position.
     */
    private final Map<String, Channel> channels = Maps.newLinkedHashMap();


    public Host(Connection connection) {
        this.connection = connection;
        this.connection.registerListener(this);
        // The logger field is filled here, so it is null until this line runs.
        ImCore.Initializer.get().inject(this);
    }

    /**
     * 获取host连接状态。
     *
     * @return connection status.
     */
    public Status getStatus() {
        return status.get();
    }

    /**
     * @return true unless the host is closed or timed out.
     */
    public boolean isRecoverable() {
        // Init, Opening, Opened, Closing and Unauthorized all count as recoverable; only Timeout
        // and Closed do not.
        Status status = getStatus();
        return status.isAvailable();
    }

    /**
     * status 消息被推送时发送回调
     * @return status observable
     */
    public Observable<Status> getStatusObservable() {
        return statusSubject;
    }

    /**
     * open host.
     *
     * @param hostId   current host id
     * @param secToken unique character string
     */
    public Observable<Host> open(String serverUrl, long hostId, String secToken) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(serverUrl),
                "serverUrl cannot be empty.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(secToken),
                "secToken cannot be empty.");
        this.hostId = hostId;
        this.secToken = secToken;


        Observable<Host> observable;
        // Init, Timeout, Closed and Opening all start a new attempt, so calling open() again while
        // Opening calls connection.open a second time.
        Status connectionStatus = getStatus();
        if (connectionStatus == Status.Init || connectionStatus == Status.Timeout
                || connectionStatus == Status.Closed || connectionStatus == Status.Opening) {
            Status oldState = status.getAndSet(Status.Opening);
            logger.info("Host Status.{} => Status.{}", oldState, Status.Opening);
            statusSubject.onNext(status.get());

            // The connection is opened when open() is called, not when the returned Observable is
            // subscribed. For example, from Init: Opening is emitted, then onConnectionOpened
            // pushes Opened and the subscriber gets this host, while onConnectFailed would push
            // Closed and the subscriber would get an error.
            connection.open(serverUrl);
            // statusSubject replays nothing, so the current status is also read once the caller
            // subscribes; any status other than Opening ends the wait, and only Opened succeeds.
            observable = Observable.merge(statusSubject, Observable.defer(() -> Observable.just(status.get())))
                    .first(state -> state != Status.Opening)
                    .flatMap(state -> state == Status.Opened
                            ? Observable.just(Host.this)
                            : Observable.<Host>error(new Throwable("host open failed, status: " + state)));
        } else if (status.get() == Status.Opened) {
            observable = Observable.just(Host.this);
        } else if (status.get() == Status.Unauthorized) {
            // Unauthorized is left in place, so every later open() fails the same way until a
            // connection callback changes the status.
            observable = Observable.error(new Throwable("unauthorized yet!"));
        } else {
            // Only Closing reaches this branch; resetting to Init lets the next open() start a
            // fresh connection while this call still fails.
            Status oldState = status.getAndSet(Status.Init);
            logger.error("host status changed '{}' to '{}', try reconnecting...", oldState, status.get());
            observable = Observable.error(new Throwable("wrong workflow, the host is closed!"));
        }
        return observable;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public long getHostId() {
        return hostId;
    }

    @Override
    public String getSecToken() {
        return secToken;
    }

    @Override
    public String getHostVersion() {
        return "s.t.0.1";
    }

    private <T> Channel<T> registerChannel(Class<T> classT, long appId, long dataSourceId, final String aliasName) {
        Preconditions.checkArgument(appId >= 0);
        Preconditions.checkArgument(dataSourceId >= 0);

        // A null channel from Channels.create is returned to the caller but not stored.
        Channel<T> channel = Channels.create(classT, this, appId, dataSourceId, aliasName);
        if (channel != null) {
            channels.put(channel.getChannelId(), channel);
        }
        return channel;
    }

    public Channel<JsonNode> registerChannel(long appId, long dataSourceId, final String aliasName) {
        return registerChannel(JsonNode.class, appId, dataSourceId, aliasName);
    }

    public Channel<MailEvent> registerMailChannel(long appId, final String aliasName) {
        // Mail channels always use data source id 0.
        return registerChannel(MailEvent.class, appId, 0, aliasName);
    }

    /**
     * An unknown id is ignored; a known channel is disposed before its entry is removed.
     */
    public void disposeChannel(final String channelId) {
        Channel channel = channels.get(channelId);
        if (channel != null) {
            channel.dispose();
            if (channels.containsKey(channelId)) {
                channels.remove(channelId);
            }
        }
    }

    Observable<Boolean> sendMessageToChannel(final ImmutableMap data, final String channelId) {
        Preconditions.checkNotNull(data);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(channelId));
        // The channel lookup and the send run on every subscription, so nothing is sent until the
        // caller subscribes, and subscribing twice sends twice. An unregistered channel fails the
        // checkNotNull at that point.
        return Observable.create((Subscriber<? super Boolean> subscriber) -> {
            Channel channel = Preconditions.checkNotNull(channels.get(channelId), "no channel found for '%s', please register it first!", channelId);
            try {
                connection.send(channel.getAppId(), channel.getDataSourceId(), data);
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(Boolean.TRUE);
                    subscriber.onCompleted();
                }
            } catch (MessagingException e) {
                logger.error("send data to channel error: {}, channel id: {}", e, channel);
                if (!subscriber.isUnsubscribed())
                    subscriber.onError(e);
            }
        });
    }


    public void close() {
        logger.info("close host");
        // Set directly rather than through changeStatus, so statusSubject does not emit Closed
        // here.
        status.set(Status.Closed);
        connection.close();
    }

    @Override
    public void onMessageReceived(final JsonNode json) {
        //收到的消息统一投放到messageSubject，由订阅方处理
        messageSubject.onNext(json);
    }


    /**
     * Messages that arrive before a subscriber attaches are not replayed.
     */
    Observable<JsonNode> getMessage() {
        return messageSubject;
    }


    @Override
    public void onConnectionOpened() {
        // Opening to Opened is the expected path; any other prior status, such as Closed after
        // close(), is overwritten to Opened as well.
        if (status.compareAndSet(Status.Opening, Status.Opened)) {
            statusSubject.onNext(status.get());
            logger.info("Changed status from Status.{} to Status.{} on host", Status.Opening, Status.Opened);
        } else {
            //状态不是Opening时，强制置为Opened
            logger.error("Failed change status from Status.{} => Status.{} on host, forced to be Opened", Status.Opening, Status.Opened);
            status.set(Status.Opened);
            statusSubject.onNext(status.get());
        }
    }

    @Override
    public void onConnectionClosed(String reason) {
        logger.info("host is closed with reason: {}", reason);
        changeStatus(Status.Closed);
    }

    @Override
    public void onConnectionTimeout() {
        changeStatus(Status.Timeout);
    }

    @Override
    public void onConnectFailed(MessagingException error) {
        // Status becomes Closed, so a pending open() ends with an error.
        logger.error("onConnectFailed with reason: ", error);
        changeStatus(Status.Closed);
    }

    @Override
    public void onAuthenticateFailed(MessagingException error) {
        // Unauthorized makes a pending open() fail and makes later open() calls fail at once.
        changeStatus(Status.Unauthorized);
    }

    @Override
    public void onWakeLockPreparing() {
        // Without a callback set, wake lock events are dropped.
        if (callback != null) {
            callback.onWakeLockPreparing();
        }
    }

    @Override
    public void onWakeLockPrepared() {
        if (callback != null) {
            callback.onWakeLockPrepared();
        }
    }

    public interface Callback {
        void onWakeLockPreparing();
        void onWakeLockPrepared();
    }

    private void changeStatus(Status newStatus) {
        Status oldState = status.getAndSet(newStatus);
        logger.warn("Changed status from Status.{} to Status.{} on host", oldState, newStatus);
        // The callback-driven transitions go through here, so a pending open() sees each change.
        statusSubject.onNext(status.get());
    }

    public enum Status {
        Init, Opening, Opened, Closing, Closed, Timeout, Unauthorized;

        public boolean isAvailable() {
            return this != Timeout && this != Closed;
        }
    }
}

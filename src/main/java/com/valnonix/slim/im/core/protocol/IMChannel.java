/*
 * Routes one app and data-source channel over a shared Host message stream and pairs each outgoing
 * request with the next non-notify reply. Incoming host messages are kept only when their "ch"
 * block matches this appId and dataSourceId, unwrapped to their "data" node, and handed to
 * deliverMessage on a single worker thread. Outgoing requests go through a HandlerThread to
 * enqueueRequestAndRun, which waits for the one-slot requestQueue before sending, so at most one
 * request awaits a reply at a time. The reply frees that slot and is published on
 * messageSentSubject under the request's uuid, where request() picks it out, while notify messages
 * are answered with an acknowledgement instead.
 */
package com.valnonix.slim.im.core.protocol;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.common.helpers.ApiTransformer;
import com.valnonix.slim.common.helpers.ThreadHelper;
import com.valnonix.slim.common.models.Valuable;
import com.valnonix.slim.common.models.im.CommandMethod;
import com.valnonix.slim.common.models.im.CommandType;
import com.valnonix.slim.im.core.di.ImCore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * IM Channel
 * @see Channel
 */
public class IMChannel implements Channel<JsonNode> {
	/**
	 * The "what" code posted to RequestHandler; handleMessage acts on no other code.
	 */
	private static final int CMD_SEND_REQUEST = 100;

	private final String aliasName;
	private final Observable<JsonNode> messageObservable;
	private final long appId;
	private final long dataSourceId;
	/**
	 * Carries each reply tagged with the uuid of the request it answers; every pending request()
	 * filters this one subject for its own uuid.
	 */
	private final PublishSubject<Response> messageSentSubject;
	private final CompositeSubscription compositeSubscription;
	/**
	 * Written only by open and closeInternal; closeInternal reads it so its teardown runs once.
	 */
	private final AtomicReference<Status> status;
	private final HandlerThread requestThread;
	/**
	 * Holds the request currently awaiting a reply; with capacity REQUEST_MAX_COUNT, a later send
	 * waits in offer until deliverMessage polls the previous request out.
	 */
	private final BlockingQueue<Request> requestQueue;
	private final RequestHandler requestHandler;
	private final Host host;

	/**
	 * Built lazily by getEvent and then reused.
	 */
	private Observable<JsonNode> eventObservable;
	private final Scheduler workerScheduler;
	private final ExecutorService threadPool;

	@Inject @Named("Channel")
	protected Logger logger;

	/**
	 * Channel ID
	 */
	private final String channelId;

	public enum Status {
		Init, Opened, Closed;
	}

	/**
	 * Body of the acknowledgement sent for every notify message; it never changes, so one shared
	 * map serves every call.
	 */
	private static final ImmutableMap ackRequestBody = ImmutableMap.of(
		"type", CommandType.Notify.value(),
		"method", CommandMethod.Acknowledgement.value(),
		"result", 0);

	/**
	 * The set data on the current queue, Queue capacity is 1, if exceeds it, the block thread, either wait or quit
	 */
	private static final int REQUEST_MAX_COUNT = 1;

	IMChannel(Host host, long appId, long dataSourceId, String aliasName) {
		this.status = new AtomicReference<>(Status.Init);
		this.messageSentSubject = PublishSubject.create();
		this.compositeSubscription = new CompositeSubscription();
		this.requestQueue = new LinkedBlockingDeque<>(REQUEST_MAX_COUNT);
		this.aliasName = aliasName;
		this.host = host;
		this.appId = appId;
		this.dataSourceId = dataSourceId;
		this.channelId = UUID.randomUUID().toString();
		this.messageObservable = createMessageObservable(host);

		// Injection runs before the threads and the subscription start, so logger is set before
		// any handler or subscriber can log.
		ImCore.Initializer.get().inject(this);

		this.requestThread = new HandlerThread(getName());
		this.requestThread.start();
		this.requestHandler = new RequestHandler(requestThread.getLooper(), this);

		// One worker thread delivers incoming messages one at a time in arrival order, which is
		// the order replies are paired with queued requests.
		threadPool = Executors.newSingleThreadExecutor(new ThreadHelper.NamedThreadFactory(getName(), "worker"));
		workerScheduler = Schedulers.from(threadPool);

		// Kept in compositeSubscription so dispose can stop incoming delivery.
		compositeSubscription.add(messageObservable.observeOn(workerScheduler)
			.subscribe(new RequestSubscriber(this)));
	}

	@Override
	public long getAppId() {
		return appId;
	}

	@Override
	public long getDataSourceId() {
		return dataSourceId;
	}

    @Override
    public void setDataSourceId(long sourceId) {
        //sorry, ignore it
    }

	@Override
	public String getChannelId() {
		return channelId;
	}

	@Override
	public String getName() {
		return aliasName;
	}

	@Override
	public Observable<JsonNode> getEvent() {
		// Keeps messages of type "notify" whose method equals CommandMethod.Request; share() lets
		// all subscribers use one upstream subscription.
		if (eventObservable == null) {
			eventObservable = messageObservable.filter(res ->
				res.get("type").asText().equals("notify") &&
				res.get("method").asText().equals(CommandMethod.Request.value()))
				.share()
				.observeOn(workerScheduler);
		}
		return eventObservable;
	}

	private Observable<JsonNode> createMessageObservable(Host host) {
		// For appId 7 and dataSourceId 3, {"ch":{"app":7,"ds":3},"data":{...}} passes and emits
		// its inner "data" node; a message lacking a non-null "ch" or "data", or naming another
		// app or ds, is dropped.
		return host.getMessage()
			.share()
			.filter(data -> {
				Boolean result;
				if (data.hasNonNull("ch") && data.hasNonNull("data")) {
					JsonNode msg = data.get("ch");
					result = appId == msg.get("app").asLong() && dataSourceId == msg.get("ds").asLong();
				}
				else {
					result = false;
				}
				return result;
			})
			.map(data -> {
				return data.get("data");
			});
	}

	/**
	 * Send data to host, using the request handler thread
	 *
	 * @param request request
	 */
	private void sendRequestAsync(Request request) {
		// Hands the request to the handler thread so the caller never blocks on the queue slot.
		Message message = requestHandler.obtainMessage(CMD_SEND_REQUEST, request);
		message.sendToTarget();
	}

	/**
	 * Runs on the request thread. It may block up to 5 minutes while another request holds the
	 * single queue slot. On timeout the request is never sent and its caller gets an empty reply.
	 */
	private void enqueueRequestAndRun(Request request) {
		try {
			// offer blocks while the slot is taken and returns false once 5 minutes pass without
			// room.
			boolean result = requestQueue.offer(request, 5, TimeUnit.MINUTES);
			if (result) {
       			ImmutableMap body = request.body;
       			sendData(body);
				logger.info("enqueue and run request: {}, ch: {}", body.get("type"), this);
			}
			else {
				logger.warn("request: {} is canceled due to timeout!", request.body.get("type"));
				// The empty reply carries this request's uuid, so its waiting request() completes
				// with it.
				messageSentSubject.onNext(new Response(request.uuid, ApiTransformer.EMPTY_RESPONSE));
			}
		} catch (InterruptedException e) {
			// closeInternal interrupts this thread; the queue is cleared and the same request
			// retried, and with the slot empty the retried offer succeeds at once.
			logger.error("occurred an InterruptedException on channel '{}', request:{}", this, request);
			if (!requestQueue.isEmpty()) {
				logger.error("requestQueue is not empty, need clear it, current size is {}", requestQueue.size());
				requestQueue.clear();
			}
			enqueueRequestAndRun(request);
		}
	}

	/**
	 * Delivery data to receiver
	 *
	 * @param res response
	 */
	private void deliverMessage(JsonNode res) {
		logger.info("<-- cmd: {}, ch: {}", res.get("type"), this);
		// Replies are paired with whatever request sits in the slot, not by content; polling frees
		// the slot so the handler thread's next offer can proceed.
		if (!res.get("type").asText().equals(CommandType.Notify.value())) {
			try {
				// Waits up to 1 minute for a request to pair with; null means none arrived in
				// time.
				Request request = requestQueue.poll(1, TimeUnit.MINUTES);
				if (request == null) {
					logger.warn("no request matched, ignore this request: {}!", res.get("type"));
				}
				else {
					logger.info("dequeue and publish request: {}, ch: {}", res.get("type"), this);
					messageSentSubject.onNext(new Response(request.uuid, res));
				}
			} catch (InterruptedException e) {
				logger.error("occurred an InterruptedException on channel '{}': {} ", this, e);
			}
		}
		else {
			// Notify messages are acknowledged and never paired with a request.
			sendAck();
		}
	}

	/**
	 * Delivery error
	 *
	 * @param e throwable
	 */
	private void deliverError(Throwable e) {
		logger.error("error: {}, ch: {}", e, this);
		// Terminates the subject, so every request() waiting on it receives this error and no
		// later response can be published.
		messageSentSubject.onError(e);
	}

	/**
	 * 链接是否有效
	 */
	@Override
	public boolean isAlive() {
		return host.getStatus() == Host.Status.Opened;
	}

	/**
	 * Send data to host
	 *
	 * @param data data
	 */
	private void sendData(ImmutableMap data) {
		if (!isAlive()) {
			logger.warn("channel is not alive");
		}
		else {
			logger.info("--> cmd: {}, ch: {}", data.get("type"), this);
			// subscribe() starts the send; its result is not observed.
			host.sendMessageToChannel(data, channelId).subscribe();
		}
	}

	/**
	 * Request response
	 *
	 * @param type Type
	 * @param callback onNext callback delegate
	 * @param <R> result type
	 * @return observable of the callback result
	 */
	@Override
	public <R> Observable<R> request(Valuable type, Func1<? super JsonNode, ? extends R> callback) {
		return request(type.value(), null, callback);
	}

	/**
	 * Request response
	 *
	 * @param type Type
	 * @param data Request data
	 * @param callback onNext callback
	 * @param <R> result type
	 * @return observable of the callback result
	 */
	@Override
	public <R> Observable<R> request(Valuable type, Map <String, Object> data,
			Func1<? super JsonNode, ? extends R> callback) {
		return request(type.value(), data, callback);
	}

	/**
	 * Request response
	 *
	 * @param type Type
	 * @param data Request data
	 * @param callback onNext callback
	 * @param <R> result type
	 * @return observable of the callback result, empty if the channel is not alive
	 */
	@Override @SuppressWarnings({"unchecked", "raw"})
	public <R> Observable<R> request(String type, Map<String, Object> data,
			Func1<? super JsonNode, ? extends R> callback) {
		Observable<R> result;
		// When the host is not opened, no request is built and the caller gets a stream that
		// completes without items.
		if (!isAlive()) {
			logger.warn("channel is not alive!");
			result = Observable.empty();
		}
		else {
			Preconditions.checkNotNull(type);
			Preconditions.checkNotNull(callback);

			ImmutableMap.Builder<String, Object> reqBuilder = new ImmutableMap.Builder<>();
			reqBuilder.put("type", type);
			reqBuilder.put("method", CommandMethod.Request.value());
			if (data != null) {
				// Data entries follow type and method; Guava's build() throws on duplicate keys,
				// so data holding "type" or "method" fails here.
				reqBuilder.putAll(data);
			}
			Request request = new Request(reqBuilder.build());

			// Waits for the response carrying this request's uuid. If the subject completes first
			// (dispose), Response.EMPTY is emitted. It listens before the request goes out and keeps
			// the response, so a reply that comes before the caller subscribes is not lost.
			ConnectableObservable<Response> response = messageSentSubject
				.firstOrDefault(Response.EMPTY, r -> r.uuid.equals(request.uuid)).replay();
			response.connect();
			sendRequestAsync(request);
			// Runs once the paired reply, a timeout's empty reply or Response.EMPTY arrives;
			// callback sees the body after ApiTransformer.resultTransformer.
			result = response.map(r -> r.body)
				.compose(ApiTransformer.resultTransformer)
				.<R>map(callback)
				.doOnNext(o -> logger.info("<- '{}' request on {} next!", type, this))
				.doOnError(err -> logger.warn("error when DO '{}' request on {}: ", type, this, err))
				.doOnCompleted(() -> logger.info("<-> '{}' request on {} completed!", type, this));
		}
		return result;
	}

	@Override
	public void sendAck() {
		sendData(ackRequestBody);
	}

	@Override
	public void dispose() {
		// closeInternal first drops pending sends and interrupts the request thread; completing
		// the subject then releases waiting requests with Response.EMPTY, before delivery and both
		// threads stop.
		closeInternal();
		messageSentSubject.onCompleted();
		compositeSubscription.clear();
		threadPool.shutdown();
		ThreadHelper.closeThread(requestThread);
	}

	@Override
	public void open() {
		status.set(Status.Opened);
	}

	@Override
	public void close() {
		closeInternal();
	}

	private void closeInternal() {
		// Makes close idempotent; a second call does nothing.
		if (status.get() != Status.Closed) {
			status.set(Status.Closed);
			logger.info("close channel: {}", getName());
			if (requestHandler != null) {
				// A null token removes all pending messages, so queued requests are never sent and
				// their callers wait until the subject terminates.
				requestHandler.removeCallbacksAndMessages(null);
			}
			// Wakes enqueueRequestAndRun if it is blocked in offer.
			requestThread.interrupt();
		}
	}

	@Override
	public String toString() {
		return "{" +
			"app=" + appId +
			", ds=" + dataSourceId +
			", alias='" + getName() + '\'' +
			'}';
	}

	/**
	 * 请求对象
	 */
	static class Request {
		/**
		 * The key by which request() recognises its Response on messageSentSubject.
		 */
		final UUID uuid = UUID.randomUUID();
		final ImmutableMap body; //Immutable data

		Request(ImmutableMap body) {
			this.body = body;
		}

		@Override
		public String toString() {
			return "Request{" +
				"uuid=" + uuid +
				", body=" + body +
				'}';
		}
	}

	/**
	 * 响应对象
	 */
	static class Response {
		final UUID uuid;
		final JsonNode body;

		Response(UUID uuid, JsonNode body) {
			this.uuid = uuid;
			this.body = body;
		}

		@Override
		public String toString() {
			return "Response{" +
				"uuid=" + uuid +
				", body=" + body +
				'}';
		}

		/**
		 * Its random uuid matches no request; request() emits it only as firstOrDefault's default.
		 */
		final static Response EMPTY = new Response(UUID.randomUUID(), ApiTransformer.EMPTY_RESPONSE);
	}

	/**
	 * 事件监听者，当频道关闭后，自动回收
	 */
	static class RequestSubscriber  extends Subscriber<JsonNode> {
		/**
		 * A weak reference keeps the subscriber from holding the channel reachable; once the
		 * channel is collected, arriving messages and errors are ignored.
		 */
		private final WeakReference<IMChannel> channelWrapper;

		public RequestSubscriber(IMChannel channel) {
			this.channelWrapper = new WeakReference<IMChannel>(channel);
		}

		@Override public void onCompleted() {
			//仅对单条消息进行处理，不处理事件结束
		}

		@Override public void onError(Throwable e) {
			IMChannel channel = channelWrapper.get();
			if (channel != null) {
				channel.deliverError(e);
			}
		}

		@Override public void onNext(JsonNode data) {
			IMChannel channel = channelWrapper.get();
			if (channel != null) {
				channel.deliverMessage(data);
			}
		}
	}

	static class RequestHandler extends Handler {
		/**
		 * As in RequestSubscriber, posted messages are ignored once the channel is collected.
		 */
		private final WeakReference<IMChannel> channelWrapper;

		RequestHandler(Looper looper, IMChannel channel) {
			super(looper);
			this.channelWrapper = new WeakReference<>(channel);
		}

		@Override
		public void handleMessage(Message msg) {
			IMChannel channel = channelWrapper.get();
			if(channel != null) {
				switch (msg.what) {
					case CMD_SEND_REQUEST:
						channel.enqueueRequestAndRun((Request) msg.obj);
						break;
					default:
						break;
				}
			}
		}
	}
}

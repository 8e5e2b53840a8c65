/*
 * Runs a WebSocket session through a status state machine: open starts the socket future, the
 * socket callback registers the frame callbacks and sends a connect request, a good connect
 * response triggers an auth request, and a good auth response moves status to Opened and starts
 * the heartbeat. Status is an AtomicReference shared by callers, the "WebSocketConn" handler
 * thread that runs every socket callback and write, and the "Heartbeat" thread that runs ping
 * checks. Received strings are dispatched by the current status. When the socket closes, heartbeat
 * flags are reset and queued connection work is dropped.
 */
package com.valnonix.slim.im.core.protocol;

import android.os.Handler;
import android.os.HandlerThread;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.common.models.im.MessagingException;
import com.valnonix.slim.im.core.di.ImCore;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.spdy.SpdyMiddleware;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class Connection implements AsyncHttpClient.WebSocketConnectCallback,
    WebSocket.StringCallback, DataCallback, CompletedCallback {
  /**
   * getWebSocket blocks at most this long on the socket future, then gives up and returns null.
   */
  private static final int CONNECT_TIMEOUT = 1000; // 1 second

  /**
   * Responses are matched against these values: a connect reply must have type "conn_req_resp"
   * (this value plus "_resp"), and an auth reply reuses "auth".
   */
  private static final String REQUEST_TYPE_CONNECT = "conn_req";
  private static final String REQUEST_TYPE_AUTH = "auth";
  private static final String REQUEST_TYPE_PING = "ping";
  private static final String RESPONSE_TYPE_PONG = "pong";

  /**
   * Normal path is Init or Closed, then Initializing (open), Connecting (connect), Authorizing
   * (authorize), and finally Opened; connect failures reset to Init, and close or a socket close
   * set Closed.
   */
  public enum Status {
    Init,                 // 初始化（新建完成或出错退出）
    Initializing,         // 正在初始化服务器
    Connecting,           // 正在连接
    Authorizing,          // 正在登陆
    Opened,               // 已经连接，且已经登陆上
    Closing,              // 正在关闭
    Closed,               // 服务器连接已断开
  }

  /**
   * Supplies the version, token and host id for outgoing requests and receives every outcome; the
   * wake-lock pair brackets each send and the handling of each received message.
   */
  interface ConnectionListener {
    String getHostVersion();
    String getSecToken();
    long getHostId();

    void onWakeLockPreparing();
    void onWakeLockPrepared();

    void onConnectFailed(MessagingException exception);
    void onConnectionTimeout();

    void onAuthenticateFailed(MessagingException exception);
    void onConnectionOpened();
    void onConnectionClosed(String message);

    void onMessageReceived(JsonNode data);
  }

  // 注意： 该类一开始构造出来的时候状态必须是init的
  private final AtomicReference<Status> status = new AtomicReference<>(Status.Init);

  /**
   * Set by open even when open then refuses to start; otherwise only used in logs.
   */
  private String serverUrl;
  private ConnectionListener connectionListener;
  /**
   * Null after close; open reuses it while it is still pending.
   */
  private Future<WebSocket> socketFuture;

  @Inject
  protected Logger logger;
  @Inject
  protected ObjectMapper objectMapper;
  @Inject
  protected SSLContext sslContext;
  @Inject
  protected TrustManager[] trustManagers;
  @Inject
  protected HostnameVerifier hostnameVerifier;

  /**
   * Serializes socket callbacks, response handling and writes on one thread, in the order they
   * were posted.
   */
  private final Handler connectionHandler;
  private final Handler heartbeatHandler;

  /**
   * Null until a non-null listener is registered; the host version is captured at that moment.
   */
  private ImmutableMap pingRequestBody;

  /**
   * Injection must run first because setupSocketMiddleware reads the injected SSL objects.
   */
  public Connection() {
    ImCore.Initializer.get().inject(this);

    setupSocketMiddleware();

    HandlerThread heartbeatThread = new HandlerThread("Heartbeat");
    heartbeatThread.start();

    heartbeatHandler = new Handler(heartbeatThread.getLooper());

    HandlerThread connectionThread = new HandlerThread("WebSocketConn");
    connectionThread.start();

    connectionHandler = new Handler(connectionThread.getLooper());
  }

  public void registerListener(ConnectionListener connectionListener) {
    this.connectionListener = connectionListener;
    if (connectionListener != null) {
      this.pingRequestBody = ImmutableMap.of("ver", connectionListener.getHostVersion(), "type", REQUEST_TYPE_PING);
    }
  }

  /**
   * getDefaultInstance returns a shared client, so these SSL settings apply to every connection
   * made through it, not just this one.
   */
  private void setupSocketMiddleware() {
    SpdyMiddleware spdyMiddleware = AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware();
    spdyMiddleware.setSSLContext(sslContext);
    spdyMiddleware.setTrustManagers(trustManagers);
    spdyMiddleware.setHostnameVerifier(hostnameVerifier);
  }

  /* package */void open(String serverUrl) {
    // Checked before the status check, so an empty URL throws even while a connection is already
    // in progress.
    checkArgument(!Strings.isNullOrEmpty(serverUrl), "server cannot be empty");
    this.serverUrl = serverUrl;

    // Only Init or Closed may start a connection; any other status logs and returns, leaving the
    // new serverUrl stored but unused.
    if (status.get() != Status.Init && status.get() != Status.Closed) {
      logger.warn("the current status is {} !!!", status.get());
      return;
    }

    Status previousStatus = status.getAndSet(Status.Initializing);
    logger.info("Status.{} => Status.{}", previousStatus, Status.Initializing);

    // A still-pending future is kept rather than duplicated; a done or cancelled one, such as
    // after a failed attempt reset status to Init, is replaced. Passing this as callback routes
    // completion to onCompleted(Exception, WebSocket).
    if (socketFuture == null || socketFuture.isCancelled() || socketFuture.isDone()) {
      logger.debug("Preparing on {}", serverUrl);

      // 初始化连接
      socketFuture = AsyncHttpClient.getDefaultInstance()
          .websocket(serverUrl, null, this);
    }
  }

  // 连接host. connect的前置条件是：连接服务器成功
  private void connect() throws MessagingException {
    logger.debug("connecting");

    // Throws NullPointerException on the connection thread when no listener was registered before
    // the socket completed.
    checkNotNull(connectionListener, "no host hooked");
    // 开始connect后，状态变为connecting
    if (status.compareAndSet(Status.Initializing, Status.Connecting)) {
      logger.info("Status.Initializing => Status.Connecting");

      // Request shape: {"ver": hostVersion, "type": "conn_req", "data": {"platform": "Android",
      // "client_version": ..., "host_id": hostId}}.
      ImmutableMap msg = ImmutableMap.of("ver", connectionListener.getHostVersion(),
              "type", REQUEST_TYPE_CONNECT,
              "data", ImmutableMap.of("platform", Device.CURRENT.os,
                      "client_version", "slimIM.0.0.1",
                      "host_id", connectionListener.getHostId()));
      // Must skip the status check: status is Connecting here, and send() only writes when Opened.
      sendNoStatusCheck(msg);
    } else {
      logger.warn("connect when status is {} !", status.get());
    }
  }

  // authorize之前先要求connect成功
  private void authorize() throws MessagingException {
    logger.debug("authoring");

    checkNotNull(connectionListener, "no host hooked");
    // 开始login后，状态变为login
    if (status.compareAndSet(Status.Connecting, Status.Authorizing)) {
      logger.info("Status.Connecting => Status.Authorizing");

      // Carries the security token; sendNoStatusCheck logs this request as "{type: auth}" instead
      // of its contents.
      ImmutableMap msg = ImmutableMap.of("ver", connectionListener.getHostVersion(),
              "type", REQUEST_TYPE_AUTH,
              "data", ImmutableMap.of("host_id", connectionListener.getHostId(),
                      "tstoken", connectionListener.getSecToken(),
                      "type", "auth",
                      "ver", "s.a.1.0"));

      sendNoStatusCheck(msg);
    } else {
      logger.warn("authorize when status is {} !", status.get());
    }
  }

  /**
   * Returns null when there is no future or when the wait is interrupted, fails or exceeds
   * CONNECT_TIMEOUT; these errors are only logged.
   */
  private WebSocket getWebSocket() {
    WebSocket webSocket = null;

    try {
      if (socketFuture != null) {
        webSocket = socketFuture.get(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
      }
    } catch (InterruptedException e) {
      logger.error("InterruptedException got when getWebSocket", e);
    } catch (ExecutionException e) {
      logger.error("ExecutionException got when getWebSocket", e);
    } catch (TimeoutException e) {
      logger.error("TimeoutException got when getWebSocket", e);
    }

    return webSocket;
  }

  /**
   * Called from the connection thread on bad responses and from the heartbeat thread on a missing
   * pong. When already Closed it only notifies the listener with a null message.
   */
  public void close() {
    if (status.get() == Status.Closed) {
      logger.info("connection is already closed!");
      // 这里需要一个CAS检测，避免重复关闭
      connectionListener.onConnectionClosed(null);
    } else {
      // 真实关闭
      if (socketFuture != null) {
        // A done future makes getWebSocket return at once, or null if the attempt failed; a
        // pending one is cancelled instead of waited on.
        if (socketFuture.isDone()) {
          logger.info("close webSocket");

          WebSocket webSocket = getWebSocket();
          if (webSocket != null) {
            webSocket.close();
          }
        } else {
          logger.info("cancel connection");
          socketFuture.cancel(true);
        }

        // Clearing the future makes the next open create a fresh one.
        socketFuture = null;
      }

      status.set(Status.Closed);
    }
  }

  /**
   * A serialization failure becomes MessagingException code 1, and a missing socket throws
   * NullPointerException. The write itself is posted to the connection thread, so the wake-lock
   * pair brackets only the posting, not the actual send.
   */
  private void sendNoStatusCheck(ImmutableMap data) throws MessagingException {
    String dataAsString;
    try {
      dataAsString = objectMapper.writeValueAsString(data);
    } catch (JsonProcessingException e) {
      throw new MessagingException(1L, e);
    }

    WebSocket webSocket = getWebSocket();
    checkNotNull(webSocket, "webSocket cannot be null.");

    if (connectionListener != null) {
      connectionListener.onWakeLockPreparing();
    }

    // Captured here because the posted lambda runs on the connection thread, whose name would
    // otherwise be logged.
    final String currentThreadName = Thread.currentThread().getName();
    // 认证请求带有令牌，不写入日志
    final String loggedData = REQUEST_TYPE_AUTH.equals(data.get("type")) ? "{type: auth}" : dataAsString;
    connectionHandler.post(() -> {
      logger.debug("[{}] [send]: {}", currentThreadName, loggedData);
      webSocket.send(dataAsString);
    });

    if (connectionListener != null) {
      connectionListener.onWakeLockPrepared();
    }
  }

  /**
   * 发送消息 单聊 or 群聊
   */
  public void send(long appId, long dataSourceId, ImmutableMap data) throws MessagingException {
    // Wraps the payload as {"type": "data", "ch": {"app": appId, "ds": dataSourceId}, "data":
    // data}.
    ImmutableMap req = ImmutableMap.of("type", "data",
            "ch", ImmutableMap.of("app", appId,
                    "ds", dataSourceId), "data", data);
    send(req);
  }

  /**
   * When status is not Opened the message is dropped, not queued. If status is Closed, the
   * listener is also told with an empty message, whereas close() passes null.
   */
  public void send(ImmutableMap data) throws MessagingException {
    checkNotNull(data, "data cannot be null");

    // 发送消息时检测状态，消息发送完成后不检测状态
    if (status.get() == Status.Opened) {
      sendNoStatusCheck(data);
    } else {
      logger.error("connection is not ready now: {}!", status.get());

      if (status.get() == Status.Closed) {
        logger.error("trying to reconnect...");
        connectionListener.onConnectionClosed("");
      }
    }
  }

  /**
   * Sets the status unconditionally, unlike the compare-and-set steps used on the normal path.
   */
  private void resetStatusInternal(Status newStatus) {
    Status previousStatus = status.getAndSet(newStatus);

    logger.info("connection status changed Status.{} => Status.{}", previousStatus, newStatus);
  }

  /**
   * Completion of the connect attempt is handed to the connection thread, so it runs in order with
   * received messages.
   */
  @Override
  public void onCompleted(final Exception ex, final WebSocket webSocket) {
    connectionHandler.post(() -> onCompletedInternal(ex, webSocket));
  }

  /**
   * Each failure resets status to Init so open can retry. A timeout gets its own callback; any
   * other exception, or a null socket, is reported as closed with a message.
   */
  private void onCompletedInternal(final Exception ex, final WebSocket webSocket) {
    logger.debug("completed on {} ", serverUrl, ex);

    // 注意： 连接失败与连接被关闭是两个语义不同的事件
    if (ex != null) {
      if (ex instanceof IllegalArgumentException) {
        // 请开始就确保URL不为空
        logger.error("IllegalArgument", ex);

        resetStatusInternal(Status.Init);

        if (connectionListener != null) {
          connectionListener.onConnectionClosed(ex.getMessage());
        }
      } else if (ex instanceof TimeoutException) {
        logger.error("Timeout when connect to remote server:", ex);
        resetStatusInternal(Status.Init);

        if (connectionListener != null) {
          connectionListener.onConnectionTimeout();
        }
      } else {
        resetStatusInternal(Status.Init);

        if (connectionListener != null) {
          connectionListener.onConnectionClosed(ex.getMessage());
        }
      }
    } else if (webSocket == null) {
      resetStatusInternal(Status.Init);
      if (connectionListener != null) {
        connectionListener.onConnectionClosed("websocket instance is null");
      }
    } else {
      // 设置各种callback的回调
      webSocket.setDataCallback(this);
      webSocket.setStringCallback(this);
      webSocket.setClosedCallback(this);

      // 进行其他业务上面的初始化操作
      try {
        // If the send fails, the failure is only logged and status stays at Connecting.
        connect();
      } catch (MessagingException e) {
        logger.error("error when connect to host!!!", e);
      }
    }
  }

  @Override
  public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
    // Binary frames are rejected by throwing from the library callback.
    throw new UnsupportedOperationException("binary dataType is unsupported yet.");
  }

  @Override
  public void onStringAvailable(String data) {
    // Parsing and status changes run on the connection thread, in order with the completion
    // callbacks.
    connectionHandler.post(() -> onStringAvailableInternal(data));
  }

  /**
   * The finally block always pairs onWakeLockPrepared with the onWakeLockPreparing at the start,
   * including on early returns.
   */
  private void onStringAvailableInternal(String data) {
    try {
      if (connectionListener != null) {
        connectionListener.onWakeLockPreparing();
      }

      JsonNode message = objectMapper.readTree(data);

      String resType = message.get("type").asText();
      logger.debug("[recv]: {}", objectMapper.writeValueAsString(message));

      // 根据当前状态处理消息
      switch (status.get()) {
        // connect失败
        case Connecting:
          // A wrong type or a nonzero top-level result closes the connection, which sets status
          // Closed, and reports onConnectFailed. For example, result 5 gives
          // MessagingException(5).
          if (!resType.equals(REQUEST_TYPE_CONNECT + "_resp")) {
            close();
            logger.error("Connect failed. server return error! " +
                "resType = {}, resCode = {}", resType, message.get("code"));
            connectionListener.onConnectFailed(new MessagingException());

            return;
          }

          long result = message.get("result").asLong();
          if (result != 0) {
            close();
            logger.error("response result error: {}", result);
            connectionListener.onConnectFailed(new MessagingException(result));
            return;
          }

          // if reach here, the connection is ready now.
          logger.info("connected");

          // put your authorization code here.
          authorize();

          // authorize has already moved status to Authorizing, so the next reply is handled by the
          // case below.
          break;
        // 开始登陆
        case Authorizing:
          // The log reads fields with path(), so missing fields print empty text instead of
          // throwing.
          if (!resType.equals(REQUEST_TYPE_AUTH)) {
            close();
            logger.error("Auth failed. server return error! " +
                "resType = {}, resCode = {}", resType, message.path("data").path("result").asText());
            connectionListener.onAuthenticateFailed(new MessagingException());

            return;
          }

          // Unlike the connect reply, the auth result is nested under data.result.
          result = message.get("data").get("result").asLong();
          if (result != 0) {
            close();
            logger.error("response result error: {}", result);
            connectionListener.onAuthenticateFailed(new MessagingException(result));
            return;
          }

          logger.info("authorized");

          // if reach here, the account is ready now
          if (status.compareAndSet(Status.Authorizing, Status.Opened)) {
            logger.info("Status.Authorizing => Status.Opened, Host Is Opened Now");

            // Starts one heartbeat chain per session with a zero delay; pongReceived starts as
            // true, so the first check sends a ping at once.
            if (!hasSetupPing) {
              schedulePingRequest(true);
              hasSetupPing = true;
            }

            connectionListener.onConnectionOpened();
            return;
          }

          // Reached only when status left Authorizing between the switch and the compare-and-set,
          // for example after close on the heartbeat thread; reported as code 2.
          logger.error("Status.Authorizing => Status.Opened failed!");

          // 关闭连接
          close();
          connectionListener.onAuthenticateFailed(new MessagingException(2L));

          break;
        // 已经ready
        case Opened:
          // A pong cancels the pending check and reschedules it a full interval later, so the next
          // ping comes 4 minutes after the last pong, not after the last ping.
          if (message.get("type").asText().equals(RESPONSE_TYPE_PONG)) {
            // received a pong response
            pongReceived = true;

            logger.info("pong received! schedule ping task");

            // 重置心跳请求
            cancelPingRequest();
            schedulePingRequest(false);
            return;
          }

          // 收到ready状态下的消息后交给业务层处理
          connectionListener.onMessageReceived(message);

          break;
        // Messages that arrive in Init, Initializing, Closing or Closed are ignored.
        default:
          break;
      }
    } catch (IOException e) {
      // Any unparseable frame closes the connection.
      logger.error("error when parsing string to json, origin string:" + data, e);
      close();
    } catch (MessagingException e) {
      logger.error("error when authorize", e);
      close();
    } finally {
      if (connectionListener != null) {
        connectionListener.onWakeLockPrepared();
      }
    }
  }

  // ping和pinged参数
  private boolean hasSetupPing = false;
  /**
   * True means the last ping was answered. It is written by the connection thread and read and
   * cleared by the heartbeat thread.
   */
  private boolean pongReceived = true;

  // 4分钟才ping一次
  private static final int PING_INTERVAL = 4 * 60 * 1000;

  /**
   * Runs once per heartbeat cycle. If a pong arrived since the last ping, it sends a new ping and
   * clears the flag; otherwise it closes the connection. Example: a ping is sent at t and no pong
   * arrives, so at t+4min the flag is still false and close() runs.
   */
  final Runnable serverStatusChecker = new Runnable() {
    @Override
    public void run() {
      // 如果收到了pong则继续ping
      try {
        if (pongReceived) {
          logger.warn("pong received, send ping to server");
          // 发送ping
          pongReceived = false;
          // Goes through send(), so the ping is dropped unless status is Opened.
          send(pingRequestBody);
        } else {
          // close current connection
          logger.warn("no pong received! try reconnecting...");
          close();
        }
      } catch (MessagingException e) {
        logger.error("handlePong failed", e);
      }

      // The check reschedules itself whatever the outcome.
      schedulePingRequest(false);
    }
  };

  /**
   * A delay of 0 or 240000 ms, posted on the heartbeat thread.
   */
  private void schedulePingRequest(boolean immediate) {
    logger.info("schedule ping task");
    heartbeatHandler.postDelayed(serverStatusChecker, immediate ? 0L : PING_INTERVAL);
  }

  private void cancelPingRequest() {
    logger.info("cancel schedule ping task");
    // Removes every pending post of the checker, so at most one schedule is left after a
    // reschedule.
    heartbeatHandler.removeCallbacks(serverStatusChecker);
  }

  @Override
  public void onCompleted(final Exception ex) {
    // Socket-closed callback, also posted to the connection thread.
    connectionHandler.post(() -> onCompletedInternal(ex));
  }

  /**
   * Status is forced to Closed whatever it was. The heartbeat flags are reset so the next Opened
   * starts a fresh immediate ping.
   */
  private void onCompletedInternal(Exception ex) {
    // connection is closed
    if (status.compareAndSet(Status.Opened, Status.Closed)) {
      logger.info("connection is closed, status changed Status.{} => Status.{} successfully", Status.Opened, Status.Closed);
    } else {
      status.set(Status.Closed);
      logger.warn("Connection is closed, forced to change the status to Closed");
    }
    logger.error("error detail onCompleted: ", ex);
    connectionListener.onConnectionClosed(null);

    // 清理之前的Ping请求hook
    logger.info("reset ping handler");
    hasSetupPing = false;
    pongReceived = true;

    // Runs on the connection thread itself and discards everything queued behind it, including
    // sends and received messages that have not run yet.
    connectionHandler.removeCallbacksAndMessages(null);
    cancelPingRequest();
  }
}

package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static stubs.server.State.obj;

/**
 * Stand-in messaging server, WebSocket side (the protocol of im/core/protocol): the conn_req and
 * auth handshake, ping/pong, and the channel frames {"type":"data","ch":{"app","ds"},"data":{...}}.
 * Each request gets exactly one reply on its channel, in order; notify pushes go to the other
 * connections concerned, and the client's acks get no answer. Presence follows the connections.
 */
final class WsApi extends WebSocketServer {
    static final int APP_ADMIN = 0, APP_PRESENCE = 11, APP_FILE = 21, APP_MESSAGE = 25;
    private static final Logger logger = LoggerFactory.getLogger("ImServer.Ws");

    /** One client socket: its device once authorized. */
    static final class Conn {
        final WebSocket socket;
        long tid;
        long user;
        boolean authorized;

        Conn(WebSocket socket) {
            this.socket = socket;
        }
    }

    private final State state;
    private final Commands commands;
    private final Map<Long, Set<Conn>> online = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Java-WebSocket's selector drops a connection's write interest when a worker queues a frame
     * while the selector finishes writing the earlier ones; the frame would then wait for the next
     * send to that connection. Frames left queued are handed to the selector again.
     */
    private final ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "ImServer.Ws.flush");
        thread.setDaemon(true);
        return thread;
    });

    WsApi(State state, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.state = state;
        this.commands = new Commands(state, this);
        setReuseAddr(true);
        setConnectionLostTimeout(0);
    }

    void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("websocket server did not start");
        }
    }

    Commands commands() {
        return commands;
    }

    String url() {
        return "ws://127.0.0.1:" + getPort() + "/ws/gatekeeper";
    }

    @Override
    public void onStart() {
        flusher.scheduleWithFixedDelay(() -> {
            for (WebSocket socket : getConnections()) {
                if (socket.hasBufferedData()) {
                    onWriteDemand(socket);
                }
            }
        }, 20, 20, TimeUnit.MILLISECONDS);
        started.countDown();
    }

    @Override
    public void stop(int timeout) throws InterruptedException {
        flusher.shutdownNow();
        super.stop(timeout);
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        socket.setAttachment(new Conn(socket));
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        Conn conn = socket.getAttachment();
        synchronized (state) {
            Set<Conn> connections = conn == null ? null : online.get(conn.user);
            if (connections != null && connections.remove(conn) && connections.isEmpty()) {
                online.remove(conn.user);
                presenceChanged(conn.user, false);
            }
        }
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        logger.warn("websocket error", e);
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        Conn conn = socket.getAttachment();
        synchronized (state) {
            try {
                JsonNode frame = State.JSON.readTree(text);
                switch (frame.path("type").asText()) {
                    case "conn_req":
                        long result = frame.path("data").has("host_id") ? 0 : State.INVALID_REQUEST;
                        send(conn, obj("type", "conn_req_resp", "result", result));
                        break;
                    case "auth":
                        authorize(conn, frame.path("data"));
                        break;
                    case "ping":
                        send(conn, obj("type", "pong"));
                        break;
                    case "data":
                        data(conn, frame.path("ch"), frame.path("data"));
                        break;
                    default:
                        logger.warn("unknown frame {}", text);
                }
            } catch (Exception e) {
                logger.error("bad frame {}", text, e);
            }
        }
    }

    private void authorize(Conn conn, JsonNode data) {
        long result = 0;
        try {
            State.Device device = state.device(data.path("host_id").asLong(), data.path("tstoken").asText());
            conn.tid = device.tid;
            conn.user = device.user;
            conn.authorized = true;
            Set<Conn> connections = online.get(conn.user);
            if (connections == null) {
                online.put(conn.user, connections = new LinkedHashSet<>());
            }
            connections.add(conn);
            if (connections.size() == 1) {
                presenceChanged(conn.user, true);
            }
        } catch (State.Fail fail) {
            result = fail.code;
        }
        send(conn, obj("type", "auth", "data", obj("result", result)));
    }

    private void data(Conn conn, JsonNode ch, JsonNode request) {
        String command = request.path("type").asText();
        if ("ack".equals(request.path("method").asText())) {
            return;
        }
        ObjectNode reply;
        try {
            if (!conn.authorized) {
                throw new State.Fail(110065L);
            }
            reply = commands.handle(conn, ch.path("app").asInt(), ch.path("ds").asLong(), command, request);
        } catch (State.Fail fail) {
            reply = obj("result", fail.code);
        } catch (RuntimeException e) {
            logger.error("command {} failed", command, e);
            reply = obj("result", State.INVALID_REQUEST);
        }
        if (!reply.has("result")) {
            reply.put("result", 0);
        }
        reply.put("type", command);
        send(conn, obj("type", "data", "ch", ch, "data", reply));
    }

    // -------------------------------------------------------------------------------- pushes

    boolean isOnline(long user) {
        return online.containsKey(user);
    }

    /** Sends one notify with these events to each connection of the users, except the requesting one. */
    void push(Collection<Long> users, int app, long ds, Conn except, ObjectNode... events) {
        for (Long user : users) {
            ArrayNode array = State.JSON.createArrayNode();
            for (ObjectNode event : events) {
                array.add(event);
            }
            ObjectNode frame = obj("type", "data", "ch", obj("app", app, "ds", ds),
                    "data", obj("type", "notify", "method", "req", "events", array));
            for (Conn conn : connections(user)) {
                if (conn != except) {
                    send(conn, frame);
                }
            }
        }
    }

    private List<Conn> connections(long user) {
        Set<Conn> connections = online.get(user);
        return connections == null ? new ArrayList<Conn>() : new ArrayList<>(connections);
    }

    private void presenceChanged(long user, boolean present) {
        for (State.Team team : state.teams.values()) {
            if (team.members.containsKey(user)) {
                List<Long> others = new ArrayList<>(team.members.keySet());
                others.remove(user);
                push(others, APP_PRESENCE, team.id, null, obj("user_id", user, "presence", present));
            }
        }
    }

    /** Drops the sockets of a device that logged out. */
    void disconnect(long tid) {
        for (WebSocket socket : getConnections()) {
            Conn conn = socket.getAttachment();
            if (conn != null && conn.tid == tid) {
                socket.close();
            }
        }
    }

    private void send(Conn conn, ObjectNode frame) {
        try {
            conn.socket.send(State.JSON.writeValueAsString(frame));
        } catch (Exception e) {
            logger.warn("send failed", e);
        }
    }
}

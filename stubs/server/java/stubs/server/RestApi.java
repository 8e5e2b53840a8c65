package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static stubs.server.State.obj;

/**
 * Stand-in messaging server, HTTP side on the JDK's server: the account REST API of
 * im/account/AccountService, the multipart upload of im/core/file/CloudService at "/", and the
 * file and avatar downloads at the URL forms of im/core/file/Resources. Refusals are HTTP 200 with
 * a non-zero "result", as the client reads them.
 */
final class RestApi {
    private static final Logger logger = LoggerFactory.getLogger("ImServer.Rest");

    private final State state;
    private final HttpServer server;
    private final WsApi wsApi;

    RestApi(State state, WsApi wsApi, int port) throws IOException {
        this.state = state;
        this.wsApi = wsApi;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        logger.debug("{} {}", exchange.getRequestMethod(), exchange.getRequestURI());
        try {
            synchronized (state) {
                if (path.startsWith("/api/")) {
                    JsonNode request = body.length == 0 ? obj() : State.JSON.readTree(body);
                    ObjectNode reply;
                    try {
                        reply = api(path, request, exchange.getRequestURI().getRawQuery());
                    } catch (State.Fail fail) {
                        reply = obj("result", fail.code);
                    }
                    if (!reply.has("result")) {
                        reply.put("result", 0);
                    }
                    send(exchange, 200, "application/json", State.JSON.writeValueAsBytes(reply));
                } else if (path.equals("/") && "POST".equals(exchange.getRequestMethod())) {
                    upload(exchange, body);
                } else if (path.startsWith("/d/")) {
                    download(exchange, path.split("/"));
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            }
        } catch (RuntimeException e) {
            logger.error("request {} failed", path, e);
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private ObjectNode api(String path, JsonNode q, String query) {
        switch (path) {
            case "/api/user/account":
                return q.has("mailbox") ? createAccount(q) : registerAccount(q);
            case "/api/user/activate": {
                State.User user = state.user(q.path("email").asText(null));
                if (user.active) {
                    throw new State.Fail(State.ACTIVATED);
                }
                if (!user.validationToken.equals(q.path("validation_token").asText())) {
                    throw new State.Fail(State.BAD_TOKEN);
                }
                user.active = true;
                return deviceReply(user).put("result", user.password == null ? 110010L : 0L);
            }
            case "/api/device/register": {
                State.User user = state.user(q.path("user").path("email").asText(null));
                if (!user.active) {
                    throw new State.Fail(110007L);
                }
                if (user.password == null || !user.password.equals(q.path("user").path("password").asText())) {
                    throw new State.Fail(State.INVALID_PASSWORD);
                }
                return deviceReply(user);
            }
            case "/api/device/logout": {
                State.Device device = state.device(q.path("host_id").asLong(), q.path("token").asText());
                state.devices.remove(device.tid);
                wsApi.disconnect(device.tid);
                return obj();
            }
            case "/api/user/set_password": {
                State.Device device = state.device(q.path("tid").asLong(), q.path("tstoken").asText());
                state.users.get(device.user).password = q.path("new_password").asText();
                return obj();
            }
            case "/api/user/change_password": {
                State.User user = state.user(q.path("email").asText(null));
                if (!q.path("oldpass").asText().equals(user.password)) {
                    return obj("result", State.INVALID_PASSWORD, "result_desc", "wrong password");
                }
                user.password = q.path("newpass").asText();
                return obj("result_desc", "password changed");
            }
            case "/api/user/forgot_password": {
                State.User user = state.user(param(query, "email"));
                user.password = State.newToken().substring(0, 10);
                mail(user.email, "your new password is " + user.password);
                return obj();
            }
            default:
                if (path.matches("/api/team/\\d+/invitations")) {
                    return invite(state.team(Long.parseLong(path.split("/")[3])), q);
                }
                throw new State.Fail(State.INVALID_REQUEST);
        }
    }

    private ObjectNode registerAccount(JsonNode q) {
        String email = q.path("email").asText("");
        if (!email.contains("@")) {
            throw new State.Fail(110002L);
        }
        State.User user = state.createUser(email, q.path("password").asText(null));
        mail(email, "your validation token is " + user.validationToken);
        return obj();
    }

    /** Sign-up with a mailbox: its address and password are the account's, and the mailbox is kept. */
    private ObjectNode createAccount(JsonNode q) {
        JsonNode mailbox = q.get("mailbox");
        String email = mailbox.path("email_address").asText();
        String password = mailbox.path("password").asText();
        State.User user = state.usersByEmail.get(email);
        if (user == null) {
            user = state.createUser(email, password);
            user.active = true;
        } else if (!password.equals(user.password)) {
            throw new State.Fail(State.INVALID_PASSWORD);
        }
        user.mailbox = ((ObjectNode) mailbox.deepCopy()).put("updated", State.now());
        user.mailbox.remove("password");
        return deviceReply(user);
    }

    private ObjectNode deviceReply(State.User user) {
        State.Device device = state.addDevice(user);
        return obj("tid", device.tid, "tstoken", device.token);
    }

    private ObjectNode invite(State.Team team, JsonNode q) {
        State.User inviter = state.usersByEmail.get(q.path("inviter").asText());
        if (inviter == null || !team.members.containsKey(inviter.id)) {
            throw new State.Fail(110069L);
        }
        ArrayNode status = State.JSON.createArrayNode();
        for (JsonNode invitee : q.path("invitees")) {
            String email = invitee.path("email").asText();
            State.User user = state.usersByEmail.get(email);
            boolean member = user != null && team.members.containsKey(user.id);
            if (!member) {
                team.invited.add(email);
                mail(email, inviter.email + " invites you to team " + team.id);
            }
            status.add(obj("alias", invitee.path("alias").asText(), "invitee", email,
                    "result", member ? State.ALREADY_MEMBER : 0));
        }
        return obj("status", status);
    }

    // ------------------------------------------------------------------------------- files

    /** Multipart parts key, file and token; the token must be the one issued for this key. */
    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> parts = multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
        Part key = parts.get("key"), token = parts.get("token"), file = parts.get("file");
        String uuid = key == null ? null : key.text();
        if (uuid == null || token == null || file == null || !uuid.equals(state.uploadTokens.get(token.text()))) {
            send(exchange, 401, "application/json", State.JSON.writeValueAsBytes(obj("error", "bad upload token")));
            return;
        }
        state.uploadTokens.remove(token.text());
        State.StoredFile stored = state.files.get(uuid);
        stored.name = file.fileName;
        stored.type = file.contentType;
        stored.data = file.data;
        String hash;
        try {
            hash = Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(file.data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        send(exchange, 200, "application/json", State.JSON.writeValueAsBytes(obj("hash", hash, "key", uuid)));
    }

    /** /d/f/{team}/{uuid} (file or thumbnail) and /d/a/u/{team}/{user} (avatar). */
    private void download(HttpExchange exchange, String[] segments) throws IOException {
        State.StoredFile file = null;
        if (segments.length == 5 && segments[2].equals("f")) {
            file = state.files.get(segments[4]);
        } else if (segments.length == 6 && segments[2].equals("a")) {
            State.User user = state.users.get(Long.parseLong(segments[5]));
            file = user == null ? null : state.files.get(user.profile.get("avatar").asText());
        }
        if (file == null || file.data == null || file.team != Integer.parseInt(segments[segments.length - 2])) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, file.type == null ? "application/octet-stream" : file.type, file.data);
        }
    }

    private static final class Part {
        String fileName;
        String contentType;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static Map<String, Part> multipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headerStart);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            Part part = new Part();
            String name = null;
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            for (String header : headers.split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(header, "name");
                    part.fileName = attribute(header, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = header.substring(13).trim();
                }
            }
            part.data = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            parts.put(name, part);
            start = next;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        int at = header.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = header.indexOf(";" + name + "=\"");
        }
        return at < 0 ? null : header.substring(at + name.length() + 3, header.indexOf('"', at + name.length() + 3));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------------------ plumbing

    /** The server's mail, which this stand-in prints. */
    private static void mail(String to, String text) {
        System.out.println("mail to " + to + ": " + text);
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    try {
                        return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                    } catch (IOException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}

/*
 * Shared setup for the core tests: one server held in a static field, helpers that register and
 * activate accounts and open the app's session, a builder for a two-user team, and a WebSocket
 * client speaking the JSON protocol for the second user. The usual order is pointAtServer, signUp,
 * openSession (Failed while the account has no team), createTeam, openSession again (Opened), then
 * the second user connects and joins. RawClient splits incoming frames into replies and pushed
 * events and acknowledges each notify itself.
 */
package com.valnonix.slim.im.core;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.TeamEvent;
import com.valnonix.slim.common.models.im.TeamProfile;
import com.valnonix.slim.im.account.AccountActivateRequest;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.account.AccountRegisterRequest;
import com.valnonix.slim.im.account.DeviceResponse;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.viewmodels.AccountAdminViewModel;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.ImServer;

/**
 * The core jobs' common steps: the stand-in server (one per test JVM, on free ports), the app's
 * settings pointed at it, sign-up and session opening as the setup screens and ImSessionService do
 * them, and a raw protocol client for the second user (the app's core is one per process).
 */
public final class ImTestSupport {
    /**
     * Seconds; the bound for queue polls, future gets and the socket connect.
     */
    public static final int TIMEOUT = 20;
    public static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Initialised when the class loads, so the server starts once and is shared by every test in
     * the JVM; a start failure surfaces as ExceptionInInitializerError on first use.
     */
    public static final ImServer SERVER = startServer();

    private static ImServer startServer() {
        try {
            return new ImServer(0, 0).start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static SlimApp app() {
        return (SlimApp) RuntimeEnvironment.getApplication();
    }

    /** The settings that point the app at the server; before the first AccountManager use. */
    public static void pointAtServer() {
        app().preferences().setAccountServer(SERVER.accountUrl());
        app().preferences().setHostServer(SERVER.hostUrl());
        app().preferences().setUploadServer(SERVER.uploadUrl());
    }

    public static AccountAdminViewModel accountAdmin() {
        return new AccountAdminViewModel(AccountManager.getInstance(app()));
    }

    /** Registers, then activates with the token the server mailed; the account row is stored as on the verify screen. */
    public static Account signUp(String email, String password) {
        AccountAdminViewModel accountAdmin = accountAdmin();
        accountAdmin.registerAccount(email, password).toBlocking().single();
        // The activation token is read from the server directly; a nonzero result stops the test
        // here.
        DeviceResponse device = accountAdmin.activateAccount(email, SERVER.validationToken(email)).toBlocking().single();
        assertEquals(0, device.result);
        return accountAdmin.createAccount(email, device);
    }

    /** Opens the default account's session as ImSessionService does, and waits for Opened or Failed. */
    public static SessionManager.SessionStatus openSession() throws Exception {
        Account account = AccountUtils.getDefaultAccount(app());
        SessionManager sessionManager = ImCore.Initializer.get().sessionManager();
        // Subscribed before open is called so no change is missed; skip(1) ignores the first
        // emitted status, and filter waits through intermediate statuses until Opened or Failed.
        Future<SessionManager.SessionStatus> status = sessionManager.sessionStatusChange().skip(1)
                .filter(s -> s == SessionManager.SessionStatus.Opened || s == SessionManager.SessionStatus.Failed)
                .first().toBlocking().toFuture();
        sessionManager.open(app().preferences().getHostServer(), account.getTid(), account.getTstoken());
        return status.get(TIMEOUT, TimeUnit.SECONDS);
    }

    /** A team made by the app's user, with a second user who joined it. */
    public static final class TeamOfTwo {
        /**
         * Filled in by teamOfTwo: session and premier from the app's side, second and secondId
         * from the raw client's join.
         */
        public TeamSession session;
        public GroupProfile premier;
        public RawClient second;
        public long secondId;
        public final BlockingQueue<TeamEvent> events = new LinkedBlockingQueue<>();
    }

    public static TeamOfTwo teamOfTwo() throws Exception {
        pointAtServer();
        TeamOfTwo team = new TeamOfTwo();
        signUp("ann@example.org", "secret1");
        // The fresh account has no team yet, so this open ends as Failed; the device session is
        // still used for createTeam below.
        assertEquals(SessionManager.SessionStatus.Failed, openSession());
        TeamProfile profile = new TeamProfile();
        profile.name = "Ann's team";
        profile.description = "";
        profile.url = "anns";
        TeamProfile created = ImCore.Initializer.get().session().createTeam(profile).toBlocking().single();
        assertEquals(SessionManager.SessionStatus.Opened, openSession());
        team.session = ImCore.Initializer.get().session().getCurrentTeamSession();
        // get(0) expects the team to have at least one group fetched with "join".
        team.premier = team.session.fetchGroups("join").toBlocking().single().get(0);
        ImCore.Initializer.get().eventController().addCallback(team.events::add);

        team.second = RawClient.signUpAndConnect("bob@example.org");
        // The reply's profile.user_id becomes secondId, which tests compare with message senders
        // and presence entries.
        JsonNode joined = team.second.request(0, 0, "join_team", "team_id", created.id, "reason", "team_domain");
        assertEquals(0, joined.path("result").asInt());
        team.secondId = joined.path("profile").path("user_id").asLong();
        return team;
    }

    /** A second user on the wire: REST sign-up through the app's AccountService, then the socket protocol. */
    public static final class RawClient extends WebSocketClient {
        public final BlockingQueue<JsonNode> replies = new LinkedBlockingQueue<>();
        public final BlockingQueue<JsonNode> events = new LinkedBlockingQueue<>();

        private RawClient(String url) {
            super(URI.create(url));
        }

        /**
         * Uses the AccountService directly and, unlike signUp, stores no account row.
         */
        public static RawClient signUpAndConnect(String email) throws Exception {
            AccountManager.getInstance(app()).accountService().registerAccount(new AccountRegisterRequest(email, "secret2"))
                    .toBlocking().single();
            DeviceResponse device = AccountManager.getInstance(app()).accountService()
                    .activateAccount(new AccountActivateRequest(email, SERVER.validationToken(email))).toBlocking().single();
            return ImTestSupport.connect(device);
        }

        /** One request on channel (app, ds); returns the reply's data. */
        public JsonNode request(int app, long ds, String type, Object... params) throws Exception {
            // Params go as name, value pairs, e.g. ("team_id", 5, "reason", "team_domain") gives
            // data {type, method: req, team_id: 5, reason: team_domain}; an odd count throws
            // ArrayIndexOutOfBoundsException and a repeated name makes build() throw
            // IllegalArgumentException.
            ImmutableMap.Builder<String, Object> data = ImmutableMap.<String, Object>builder()
                    .put("type", type).put("method", "req");
            for (int i = 0; i < params.length; i += 2) {
                data.put((String) params[i], params[i + 1]);
            }
            sendJson(ImmutableMap.of("type", "data", "ch", ImmutableMap.of("app", app, "ds", ds), "data", data.build()));
            // Takes the next reply in arrival order with no matching to the request, which holds
            // because each caller waits for its reply before the next request.
            return next(replies).path("data");
        }

        /** The next pushed event of this type. */
        public JsonNode event(String opType) throws Exception {
            // Events of other types are taken off the queue and dropped, so a later call cannot
            // see them.
            for (JsonNode event = next(events); ; event = next(events)) {
                if (opType.equals(event.path("op_type").asText())) {
                    return event;
                }
            }
        }

        public JsonNode next(BlockingQueue<JsonNode> queue) throws InterruptedException {
            JsonNode node = queue.poll(TIMEOUT, TimeUnit.SECONDS);
            if (node == null) {
                throw new AssertionError("nothing received");
            }
            return node;
        }

        public void sendJson(Object frame) throws Exception {
            send(JSON.writeValueAsString(frame));
        }

        @Override
        public void onMessage(String text) {
            try {
                JsonNode frame = JSON.readTree(text);
                JsonNode data = frame.path("data");
                // A notify frame carries a batch in data.events; each is queued separately and an
                // ack with result 0 goes back on the same channel. Every other frame, including
                // the conn_req reply, goes to replies whole.
                if ("notify".equals(data.path("type").asText())) {
                    data.path("events").forEach(events::add);
                    sendJson(ImmutableMap.of("type", "data", "ch", frame.get("ch"),
                            "data", ImmutableMap.of("type", "notify", "method", "ack", "result", 0)));
                } else {
                    replies.add(frame);
                }
            } catch (Exception e) {
                // Thrown on the socket's thread, not the test's; the test sees it only as a
                // timeout in next.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception e) {
        }
    }

    /** A raw protocol client on a device that sign-up or login gave (its tid and tstoken). */
    public static RawClient connect(DeviceResponse device) throws Exception {
        RawClient client = new RawClient(SERVER.hostUrl());
        client.connectBlocking(TIMEOUT, TimeUnit.SECONDS);
        // conn_req's reply carries result at top level, auth's reply under data; both must be 0
        // before the client is returned.
        client.sendJson(ImmutableMap.of("ver", "s.t.0.1", "type", "conn_req",
                "data", ImmutableMap.of("host_id", device.terminalId)));
        assertEquals(0, client.next(client.replies).path("result").asInt());
        client.sendJson(ImmutableMap.of("ver", "s.t.0.1", "type", "auth",
                "data", ImmutableMap.of("host_id", device.terminalId, "tstoken", device.tsToken)));
        assertEquals(0, client.next(client.replies).path("data").path("result").asInt());
        return client;
    }
}

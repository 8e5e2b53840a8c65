package stubs.server;

import java.io.IOException;

/**
 * Stand-in for the messaging server the app talks to: account REST, file upload and download on
 * one HTTP port, the real-time protocol on one WebSocket port, both on 127.0.0.1 and in memory.
 * The app reaches it through AccountPreferences' account_server, host_server and upload_server.
 *
 * Run alone: {@code ImServer [httpPort wsPort]} (0 or nothing picks free ports); it prints its URLs.
 */
public final class ImServer {
    private final State state = new State();
    private final WsApi wsApi;
    private final RestApi restApi;

    public ImServer(int httpPort, int wsPort) throws IOException {
        wsApi = new WsApi(state, wsPort);
        restApi = new RestApi(state, wsApi, httpPort);
    }

    public ImServer start() throws InterruptedException {
        wsApi.startAndWait();
        restApi.start();
        wsApi.commands().fileServer = accountUrl();
        return this;
    }

    public void stop() throws InterruptedException {
        restApi.stop();
        wsApi.stop(1000);
    }

    /** The account REST base (account_server); downloads use the same base. */
    public String accountUrl() {
        return restApi.url();
    }

    /** The WebSocket URL (host_server). */
    public String hostUrl() {
        return wsApi.url();
    }

    /** The upload address (upload_server). */
    public String uploadUrl() {
        return restApi.url();
    }

    /** The validation token that registration mailed to this address (also logged). */
    public String validationToken(String email) {
        synchronized (state) {
            return state.user(email).validationToken;
        }
    }

    public static void main(String[] args) throws Exception {
        ImServer server = new ImServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 0).start();
        System.out.println("account_server=" + server.accountUrl());
        System.out.println("host_server=" + server.hostUrl());
        System.out.println("upload_server=" + server.uploadUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (InterruptedException ignored) {
            }
        }));
    }
}

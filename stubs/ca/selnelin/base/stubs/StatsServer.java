package ca.selnelin.base.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the statistics server {@code https://api.base-stats.example}: takes the POSTs to
 * {@code /app/ping} and keeps each body, in order, in {@link #pings} for the run to read.
 */
public final class StatsServer {

    public static final String HOST = "api.base-stats.example";

    public final List<String> pings = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private StatsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/" + HOST + "/app/ping", this::ping);
        server.start();
        Redirect.route(HOST, server.getAddress().getPort());
    }

    /** Starts the server and routes the host to it. */
    public static StatsServer start() throws IOException {
        return new StatsServer();
    }

    public void stop() {
        server.stop(0);
    }

    private void ping(HttpExchange x) throws IOException {
        if (!"POST".equals(x.getRequestMethod()) || !x.getRequestURI().getPath().equals("/" + HOST + "/app/ping")) {
            x.sendResponseHeaders(404, -1);
            x.close();
            return;
        }
        try (InputStream in = x.getRequestBody()) {
            pings.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        x.sendResponseHeaders(204, -1);
        x.close();
    }
}

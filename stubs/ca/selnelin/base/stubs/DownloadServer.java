package ca.selnelin.base.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the download server {@code https://downloads.example/dl}: serves by GET the files
 * the run puts in {@link #dir} (version file, guide, APK), 404 for any other name.
 */
public final class DownloadServer {

    public static final String HOST = "downloads.example";

    public final File dir;
    private final HttpServer server;

    private DownloadServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/" + HOST + "/dl/", this::serve);
        server.start();
        Redirect.route(HOST, server.getAddress().getPort());
    }

    /** Starts the server on an empty folder and routes the host to it. */
    public static DownloadServer start() throws IOException {
        return new DownloadServer(Files.createTempDirectory("dl").toFile());
    }

    /** Puts a file the server will serve as {@code /dl/name}. */
    public void put(String name, byte[] content) throws IOException {
        Files.write(new File(dir, name).toPath(), content);
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange x) throws IOException {
        String name = x.getRequestURI().getPath().substring(("/" + HOST + "/dl/").length());
        File f = new File(dir, name);
        if (!"GET".equals(x.getRequestMethod()) || name.contains("/") || !f.isFile()) {
            x.sendResponseHeaders(404, -1);
            x.close();
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}

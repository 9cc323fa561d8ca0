package ca.selnelin.base.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

/**
 * Test redirect, not product code: the app keeps its https addresses, and this handler sends the
 * hosts that a stand-in has taken to that stand-in on 127.0.0.1, by path
 * ({@code http://127.0.0.1:PORT/<host>/<path>}). Any other host fails. The routes sit in system
 * properties, so every class loader of the run sees the same ones. PATCH, which the JDK refuses,
 * goes out as POST with {@code X-HTTP-Method-Override: PATCH}.
 */
public final class Redirect {

    private static final String KEY = "stub.route.";

    private Redirect() {
    }

    /** Sends {@code https://host/...} to {@code http://127.0.0.1:port/host/...}. */
    public static synchronized void route(String host, int port) {
        install();
        System.setProperty(KEY + host, "http://127.0.0.1:" + port + "/" + host);
    }

    /** Takes over https for the run: a host that no stand-in took fails at once. */
    public static synchronized void install() {
        if (System.getProperty(KEY + "installed") != null) return;
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
        System.setProperty(KEY + "installed", "yes");
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            String base = System.getProperty(KEY + u.getHost());
            // A host with no route fails here; the JDK handler would open a real https connection.
            if (base == null) throw new IOException("no stand-in for " + u.getHost());
            return new Patchable((HttpURLConnection) new URL(base + u.getFile()).openConnection(), u);
        }
    }

    /** The JDK connection, with PATCH sent as an overridden POST. */
    private static final class Patchable extends HttpURLConnection {
        private final HttpURLConnection c;

        Patchable(HttpURLConnection c, URL asked) {
            super(asked);
            this.c = c;
        }

        @Override public void setRequestMethod(String m) throws java.net.ProtocolException {
            // The JDK refuses PATCH; here it goes as POST plus the override header, and
            // getRequestMethod still gives PATCH.
            if ("PATCH".equals(m)) {
                c.setRequestMethod("POST");
                c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                c.setRequestMethod(m);
            }
            method = m;
        }
        @Override public void connect() throws IOException { c.connect(); }
        @Override public void disconnect() { c.disconnect(); }
        /**
         * Fixed false, unlike the JDK, which reports whether a proxy was used.
         */
        @Override public boolean usingProxy() { return false; }
        @Override public void setConnectTimeout(int ms) { c.setConnectTimeout(ms); }
        @Override public void setReadTimeout(int ms) { c.setReadTimeout(ms); }
        @Override public void setDoOutput(boolean on) { c.setDoOutput(on); }
        @Override public void setUseCaches(boolean on) { c.setUseCaches(on); }
        @Override public void setFixedLengthStreamingMode(int n) { c.setFixedLengthStreamingMode(n); }
        @Override public void setFixedLengthStreamingMode(long n) { c.setFixedLengthStreamingMode(n); }
        @Override public void setChunkedStreamingMode(int n) { c.setChunkedStreamingMode(n); }
        @Override public void setInstanceFollowRedirects(boolean on) { c.setInstanceFollowRedirects(on); }
        @Override public void setRequestProperty(String k, String v) { c.setRequestProperty(k, v); }
        @Override public void addRequestProperty(String k, String v) { c.addRequestProperty(k, v); }
        @Override public String getRequestProperty(String k) { return c.getRequestProperty(k); }
        @Override public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
        @Override public InputStream getErrorStream() { return c.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
        @Override public int getContentLength() { return c.getContentLength(); }
        @Override public long getContentLengthLong() { return c.getContentLengthLong(); }
        @Override public String getContentType() { return c.getContentType(); }
        @Override public String getHeaderField(String k) { return c.getHeaderField(k); }
        @Override public String getHeaderField(int n) { return c.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return c.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return c.getHeaderFields(); }
    }
}

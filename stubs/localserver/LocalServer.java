/*
 * Unlike a real http proxy, which forwards each request to the host it names, this server answers
 * every proxied request itself and picks the handler by path alone.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in: a small local replacement, run on this machine, for the app's own backend and for the maker's cloud
 * services that the project's libraries call (the real ones can't be had). Each service registers its paths here.
 * Requests reach it through a setting, not an address in code: {@link #useAsProxy()} points the JVM's
 * http.proxyHost/http.proxyPort at it, so every http:// request the app makes arrives here and is answered by path;
 * https:// requests arrive through {@link HttpsTunnel}.
 */
public class LocalServer {
    private final HttpServer http;
    private HttpsTunnel https;
    /** The backend's state, for tests that set what no request can (when a show's line was said). */
    public Store store;

    private LocalServer(HttpServer http) {
        this.http = http;
    }

    /** Starts the server on the given port (0 = a free one) with every service registered. */
    public static LocalServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-server");
            t.setDaemon(true);
            return t;
        }));
        LocalServer server = new LocalServer(http);
        AppBackend backend = new AppBackend();
        backend.register(server);
        server.store = backend.store;
        new AnalyticsCollector().register(server);
        new UrsServer().register(server);
        new StreamingCloud().register(server);
        new WeiboApi().register(server);
        new OpenPlatforms().register(server);
        http.start();
        server.https = new HttpsTunnel(server.getPort());
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Sends every http:// and https:// request of this JVM to this server. */
    public LocalServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        // An empty http.nonProxyHosts drops the JDK's default exceptions for localhost, 127.* and
        // [::1], so requests to loopback addresses go through this proxy too.
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(https.port()));
        HttpsTunnel.trust();
        return this;
    }

    public void route(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    public void stop() {
        http.stop(0);
        try {
            https.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The query string's parameters, and a form body's when the request has one. */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(readBody(exchange), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    public static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}

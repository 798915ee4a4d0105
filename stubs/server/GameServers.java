// Stand-in for the game's servers (online config, cloud archive, announcements, sensitive words, object storage), one local HTTP server.
// start() binds it on 127.0.0.1 and sets the Volley stand-in's setting (volley.baseUrl) to it, so the hosts the
// code names stay as written. Each service registers a handler under the host it is reached at.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameServers {
    private static final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** Starts the server once and points the app's requests at it; gives its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", GameServers::dispatch);
            server.start();
        }
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("volley.baseUrl", baseUrl);
        return baseUrl;
    }

    /** Serves the requests made to the given host (as the code names it, e.g. "config.example:8608"). */
    public static void route(String host, HttpHandler handler) {
        routes.put(host, handler);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("X-Forwarded-Host");
        HttpHandler handler = host == null ? null : routes.get(host);
        try {
            if (handler == null) {
                reply(exchange, 404, "no service at " + host);
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    /** The query's and the form body's parameters, decoded once. */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        URI uri = exchange.getRequestURI();
        addPairs(params, uri.getRawQuery());
        addPairs(params, new String(body(exchange), StandardCharsets.UTF_8));
        return params;
    }

    private static void addPairs(Map<String, String> params, String pairs) {
        if (pairs == null || pairs.isEmpty()) {
            return;
        }
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

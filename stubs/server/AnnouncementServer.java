// Stand-in for the announcement server: serves the announcement published on it and its pictures.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AnnouncementServer {
    /** The published announcement (an announcementInfoDTO as JSON); null: none. */
    public static volatile String announcement;
    /** The pictures it serves, by path (e.g. "/img/1.png"). */
    public static final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    /** The announcement requests received. */
    public static final AtomicInteger requests = new AtomicInteger();

    public static void install() {
        GameServers.route("announcement.example:8642", AnnouncementServer::serve);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] picture = pictures.get(path);
        if (path.equals("/announcement/v1/getInfo")) {
            requests.incrementAndGet();
            String info = announcement == null ? "" : "\"announcementInfoDTO\":" + announcement;
            GameServers.reply(exchange, 200, "{\"code\":\"0000\",\"data\":{" + info + "}}");
        } else if (picture == null) {
            GameServers.reply(exchange, 404, "no picture at " + path);
        } else {
            exchange.sendResponseHeaders(200, picture.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(picture);
            }
        }
    }
}

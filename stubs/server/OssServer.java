// Stand-in for the object storage (OSS) that log files are uploaded to: keeps each uploaded file by its path.
package server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class OssServer {
    /** Uploaded files: path (bucket/dir/fileName) → content. */
    public static final Map<String, String> files = new ConcurrentHashMap<>();
    /** How many of the next uploads are refused (HTTP 503). */
    public static final AtomicInteger refuseNext = new AtomicInteger();

    public static void install() {
        GameServers.route("oss.example", exchange -> {
            String file = GameServers.params(exchange).get("file");
            if (refuseNext.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                GameServers.reply(exchange, 503, "storage unavailable");
                return;
            }
            if (file == null) {
                GameServers.reply(exchange, 400, "no file");
                return;
            }
            files.put(exchange.getRequestURI().getPath().substring(1), file);
            GameServers.reply(exchange, 200, "ok");
        });
    }
}

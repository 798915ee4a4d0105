// Stand-in for the object storage (OSS) that log files are uploaded to: keeps each uploaded file by its path.
package server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OssServer {
    /** Uploaded files: path (bucket/dir/fileName) → content. */
    public static final Map<String, String> files = new ConcurrentHashMap<>();

    public static void install() {
        GameServers.route("oss.example", exchange -> {
            String file = GameServers.params(exchange).get("file");
            if (file == null) {
                GameServers.reply(exchange, 400, "no file");
                return;
            }
            files.put(exchange.getRequestURI().getPath().substring(1), file);
            GameServers.reply(exchange, 200, "ok");
        });
    }
}

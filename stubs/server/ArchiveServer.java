// Stand-in for the cloud-archive server and its CDN: keeps each device's uploaded values, serves them from the CDN host, deletes them.
package server;

import com.common.common.utils.AesCipherUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ArchiveServer {
    /** The values as uploaded (URL-encoded), by "deviceId/dataKey". */
    private static final Map<String, String> archives = new ConcurrentHashMap<>();

    public static void install() {
        GameServers.route("archive.cloudsave.example:8637", ArchiveServer::serve);
        GameServers.route("cdn-archive.cloudsave.example", ArchiveServer::download);
    }

    /** reportData, getData and delData: ENCODE_DATA is the request JSON as jniCall("3") encrypts it, URL-encoded once more. */
    private static void serve(HttpExchange exchange) throws IOException {
        String encoded = URLDecoder.decode(GameServers.params(exchange).get("ENCODE_DATA"), StandardCharsets.UTF_8);
        JsonObject request = JsonParser.parseString(AesCipherUtil.decryptText(encoded, "", null)).getAsJsonObject();
        String device = request.get("deviceId").getAsString() + "/";
        String path = exchange.getRequestURI().getPath();
        JsonObject reply = new JsonObject();
        reply.addProperty("code", "0000");
        if (path.endsWith("/reportData")) {
            // the value goes under the blanked key ""
            archives.put(device + request.get("dataKey").getAsString(), request.get("").getAsString());
        } else if (path.endsWith("/getData")) {
            String file = device + request.get("dataKey").getAsString();
            if (archives.containsKey(file)) {
                JsonObject data = new JsonObject();
                data.addProperty("downloadUrl", "archive/" + URLEncoder.encode(file, StandardCharsets.UTF_8));
                reply.add("data", data);
            } else {
                reply.addProperty("code", "-10");
            }
        } else if (!request.has("dataKeys")) {
            archives.keySet().removeIf(file -> file.startsWith(device));
        } else {
            for (String key : request.get("dataKeys").getAsString().split(",")) {
                archives.remove(device + key);
            }
        }
        GameServers.reply(exchange, 200, AesCipherUtil.encryptTextWithIv(reply.toString(), "", "0000000000000000"));
    }

    /** The CDN: GET /archive/{deviceId/dataKey, URL-encoded} gives the stored value. */
    private static void download(HttpExchange exchange) throws IOException {
        String file = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/archive/".length()), StandardCharsets.UTF_8);
        String value = archives.get(file);
        GameServers.reply(exchange, value == null ? 404 : 200, value == null ? "" : value);
    }
}

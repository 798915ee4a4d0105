// Stand-in for the config server (online params and A/B event callbacks, reached at https://config.example:8608).
// It decrypts what the app sends (jniCall "5": AES with the blank key), checks its sign and answers, encrypted the
// same way, from the params and A/B events that the test or the start puts here.
package server;

import com.common.common.utils.AesCipherUtil;
import com.common.common.utils.CryptoUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigServer {
    /** The online params served (paramValueMap). */
    public static final Map<String, String> params = new ConcurrentHashMap<>();
    /** The A/B events whose callback the app is to send, with the data it sends back (abValueMap). */
    public static final Map<String, String> abValues = new ConcurrentHashMap<>();
    /** The data of each A/B event callback received. */
    public static final List<String> callbacks = new CopyOnWriteArrayList<>();
    /** When set, every request fails (HTTP 503). */
    public static volatile boolean failing;
    /** The server time sent in the last sync reply. */
    public static volatile long lastTime;

    public static void install() {
        GameServers.route("config.example:8608", ConfigServer::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = GameServers.params(exchange);
        String data = AesCipherUtil.decryptText(query.get("ENCODE_DATA"), "", null);
        if (failing) {
            GameServers.reply(exchange, 503, "config server unavailable");
            return;
        }
        if (data == null || !CryptoUtils.digestBytes(data.getBytes(StandardCharsets.UTF_8)).equals(query.get("sign"))) {
            GameServers.reply(exchange, 400, "bad ENCODE_DATA or sign");
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", "0000");
        if (query.containsKey("scVer")) { // a sync; the callback (its path is blank too) has no scVer
            JsonElement hash = JsonParser.parseString(data).getAsJsonObject().get("hash");
            String current = Integer.toHexString(params.hashCode());
            JsonObject paramValueMap = new JsonObject();
            if (hash != null && current.equals(hash.getAsString())) {
                paramValueMap.addProperty("resultCache", "same");
            } else {
                params.forEach(paramValueMap::addProperty);
            }
            JsonObject abValueMap = new JsonObject();
            abValues.forEach(abValueMap::addProperty);
            lastTime = System.currentTimeMillis();
            reply.addProperty("unixTimeStamp", lastTime);
            reply.addProperty("zoneTime", TimeZone.getDefault().getID());
            reply.addProperty("resultHashCode", current);
            reply.add("paramValueMap", paramValueMap);
            reply.add("abValueMap", abValueMap);
        } else {
            callbacks.add(data);
        }
        GameServers.reply(exchange, 200, AesCipherUtil.encryptText(reply.toString(), ""));
    }
}

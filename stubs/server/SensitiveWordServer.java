// Stand-in for the sensitive-word server: checks a chat text or an image against the listed entries.
package server;

import com.common.common.utils.AesCipherUtil;
import com.google.gson.Gson;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * POST /sensitive/v1/text/check (its "text") or /sensitive/v1/image/check (its "img") with ENCODE_DATA = the
 * URL-encoded request JSON as jniCall("3") encrypts it.
 * Answers {"code":"200","msg":"success","data":{"levelFlag": it holds a listed entry,"requestId"}}, AES-encrypted
 * with the blank key as the provider decrypts it.
 */
public class SensitiveWordServer {
    /** The listed words and images. */
    public static final Set<String> words = new CopyOnWriteArraySet<>();

    public static void install() {
        GameServers.route("sensitive-word-service.example:8632", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String field = path.equals("/sensitive/v1/text/check") ? "text" : path.equals("/sensitive/v1/image/check") ? "img" : null;
            if (field == null) {
                GameServers.reply(exchange, 404, "");
                return;
            }
            String data = URLDecoder.decode(GameServers.params(exchange).get("ENCODE_DATA"), StandardCharsets.UTF_8);
            Map<?, ?> request = new Gson().fromJson(AesCipherUtil.decryptText(data, "", null), Map.class);
            String text = String.valueOf(request.get(field));
            boolean hit = words.stream().anyMatch(text::contains);
            String reply = "{\"code\":\"200\",\"msg\":\"success\",\"data\":{\"levelFlag\":" + hit
                    + ",\"requestId\":\"" + UUID.randomUUID() + "\"}}";
            GameServers.reply(exchange, 200, AesCipherUtil.encryptTextWithIv(reply, "", "0000000000000000"));
        });
    }
}

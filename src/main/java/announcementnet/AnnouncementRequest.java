/*
 * Sends two Volley requests to the announcement service and reports each result through a
 * RequestCallback. The info request posts the app key, channel and device language as form fields,
 * and Gson parses its JSON reply. The image request downloads raw bytes, writes them to a cache
 * file named after the announcement id, and hands back the file's path. Network failures report
 * the HTTP status, or "" when no response arrived.
 */
package announcementnet;

import android.app.Activity;
import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.common.common.announcement.net.AnnouncementGetInfoResponse;
import com.common.common.utils.AppIdentityUtils;
import com.common.common.utils.ChannelUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The announcement server's calls: the current announcement, and its picture saved to the cache folder. */
public class AnnouncementRequest {
    static final String URL_ANNOUNCEMENT_INFO = "https://announcement.example:8642/announcement/v1/getInfo";

    public static void requestAnnouncementInfo(Context context, final RequestCallback<AnnouncementGetInfoResponse> callback) {
        final Map<String, String> params = new HashMap<>();
        params.put("appKey", AppIdentityUtils.getAppKey(context));
        params.put("channel", ChannelUtil.getInstance().getChannel());
        params.put("language", Locale.getDefault().getLanguage());
        // Success means a parsed reply whose code is "0000". Otherwise onFailed gets that code, or
        // "" when the body did not parse, and the raw body as the message.
        VolleySingleton.getInstance(context).getRequestQueue().add(new StringRequest(Request.Method.POST, URL_ANNOUNCEMENT_INFO, response -> {
            AnnouncementGetInfoResponse info;
            try {
                info = new Gson().fromJson(response, AnnouncementGetInfoResponse.class);
            } catch (RuntimeException e) {
                info = null;
            }
            if (info == null || !"0000".equals(info.getCode())) {
                callback.onFailed(info == null ? "" : info.getCode(), response);
            } else {
                callback.onSuccess(info);
            }
        }, error -> callback.onFailed(statusCode(error.networkResponse), String.valueOf(error))) {
            // StringRequest sends these as a form-encoded POST body.
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }

    public static void downloadImage(final Activity activity, String url, final String id, final RequestCallback<String> callback) {
        VolleySingleton.getInstance(activity).getRequestQueue().add(new Request<byte[]>(Request.Method.GET, url,
                error -> callback.onFailed(statusCode(error.networkResponse), String.valueOf(error))) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // Keeps the body bytes as they are; the parsed cache headers let Volley's cache
                // follow the server's caching rules.
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] response) {
                // The same id gives the same file name, so a later download for that id overwrites
                // the earlier file.
                File file = new File(activity.getCacheDir(), "announcement_" + id);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(response);
                } catch (IOException e) {
                    callback.onFailed("", String.valueOf(e));
                    // Returning here keeps onSuccess from firing after a failed write.
                    return;
                }
                callback.onSuccess(file.getPath());
            }
        });
    }

    /**
     * error.networkResponse is null when no HTTP response came back, for example on a timeout or
     * with no connection.
     */
    private static String statusCode(NetworkResponse response) {
        return response == null ? "" : String.valueOf(response.statusCode);
    }
}

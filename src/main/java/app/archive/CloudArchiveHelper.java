/*
 * Stores, fetches and deletes per-key save data on a remote archive service, tagged with this
 * device's id and channel, using the app-wide Volley queue. Each public operation fills a plain
 * parameter map. When the request is sent, getParams turns that map into JSON, passes it through
 * the native jniCall and StringUtils.encode, and posts it as the ENCODE_DATA field. Each service
 * reply is decrypted with archiveKey and judged by its "code" field, where "0000" means success.
 * Fetching takes two requests: getCloudArchive learns a download path, then downloadArchive GETs
 * the file from a second host and URL-decodes it, undoing the URL-encoding that reportCloudArchive
 * applies on upload.
 */
package app.archive;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.common.common.HostConstants;
import com.common.common.UserAppEnv;
import com.common.common.UserAppHelper;
import com.common.common.utils.AesCipherUtil;
import com.common.common.utils.AppLogger;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.StringUtils;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.callback.GameCallbackHandler;
import cipher.CipherKeyProvider;

public class CloudArchiveHelper {
    /**
     * AES key used to decrypt the replies of all three service calls; CipherKeyProvider builds it
     * once, when the class loads.
     */
    private static final String archiveKey = CipherKeyProvider.decode(new byte[]{}, new byte[]{});

    /**
     * Fetches the value stored under dataKey. The callback gets (1, value) on success and (1, "")
     * when the service reports no data. It gets (0, "") for an empty body, a decryption or parse
     * failure, an unknown code or a network error. When the service returns a download path, no
     * callback fires here; downloadArchive reports later.
     */
    public static void getCloudArchive(final String dataKey, final ArchiveResultCallback resultCallback) {
        // Declared final because Volley calls getParams only when it builds the request body,
        // after this method has returned.
        final Map<String, String> params = new HashMap<>();
        params.put(Constants.JSON_DATAKEY, dataKey);
        params.put(Constants.JSON_CHANNEL, ChannelUtil.getInstance().getChannel());
        params.put(Constants.JSON_DEVICEID, DevicesUtils.getDeviceId());
        VolleySingleton.getInstance(UserAppHelper.getApplication()).getRequestQueue().add(new StringRequest(Request.Method.POST, Constants.Urls.URL_CLOUD_ARCHIVE, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseJson) {
                // TextUtils.isEmpty also covers the null that parseNetworkResponse yields when
                // UTF-8 decoding fails, so both cases count as a server failure.
                if (TextUtils.isEmpty(responseJson)) {
                    resultCallback.onResult(0, "get cloud archive fail, reason：server interface fail", dataKey, "");
                    return;
                }
                try {
                    // Decrypts with the same key and IV string as the upload and delete replies; a
                    // failure here or in JSON parsing drops to the catch and reports code 0.
                    String decode = AesCipherUtil.decryptText(responseJson, archiveKey, "0000000000000000");
                    log("get cloud archive：" + decode);
                    JSONObject jObj = new JSONObject(decode);
                    // A reply without a code field is a failure even if it carries data.
                    if (!jObj.has(Constants.JSON_CODE)) {
                        resultCallback.onResult(0, "get cloud archive fail, reason：unknow", dataKey, "");
                        return;
                    }
                    // Example: {"code":"0000","data":{"downloadUrl":"u/1.txt"}} triggers a GET of
                    // URL_HOST_CLOUD_ARCHIVE + "u/1.txt". {"code":"0000","data":{}} reports
                    // success with an empty value, because optString returns "" for the missing
                    // field.
                    if (TextUtils.equals("0000", jObj.optString(Constants.JSON_CODE))) {
                        JSONObject dataObj = jObj.optJSONObject(Constants.JSON_DATA);
                        String downloadUrl = dataObj.optString(Constants.JSON_DOWNLOAD_URL);
                        if (TextUtils.isEmpty(downloadUrl)) {
                            resultCallback.onResult(1, "get cloud archive success,data empty", dataKey, "");
                        } else {
                            downloadArchive(dataKey, downloadUrl, resultCallback);
                        }
                    } else if (TextUtils.equals("-10", jObj.optString(Constants.JSON_CODE))) {
                        resultCallback.onResult(1, "get cloud archive success,data empty", dataKey, "");
                    } else {
                        resultCallback.onResult(0, "get cloud archive fail, reason：unknow", dataKey, "");
                    }
                } catch (Exception e) {
                    // The exception is only printed; the caller sees the same generic failure as
                    // for an unknown code.
                    e.printStackTrace();
                    resultCallback.onResult(0, "get cloud archive fail, reason：unknow", dataKey, "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached for transport failures and HTTP error statuses, so it reports the same
                // message as an empty body.
                resultCallback.onResult(0, "get cloud archive fail, reason：server interface fail", dataKey, "");
                log("get cloud archive fail ：" + error.getMessage());
            }
        }) {
            @Override
            protected boolean useFrameworkEncryption() {
                return true;
            }

            // Tags the request with the archive service's business name; downloadArchive tags its
            // GET with the CDN one instead.
            @Override
            public String getBizName() {
                return HostConstants.CLOUDARCHIVE.getBizName();
            }

            // Runs when the queue builds the body, so it serializes whatever params holds at that
            // moment. The JSON goes through jniCall and StringUtils.encode into ENCODE_DATA, with
            // HTTP_COMM_PARAM sent beside it.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> pamsMap = new HashMap<>();
                String json = new Gson().toJson(params);
                pamsMap.put("", Constants.HTTP_COMM_PARAM);
                pamsMap.put("ENCODE_DATA", StringUtils.encode(UserAppEnv.getAppEnv().jniCall("3", json)));
                log("get cloud archive params = ：" + json);
                return pamsMap;
            }

            // Reads the raw body as UTF-8 text for onResponse and keeps the response's caching
            // headers. If decoding fails it passes null on, which onResponse treats as empty.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    parsed = new String(response.data, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    parsed = null;
                }
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        });
    }

    /**
     * Downloads the archive file by appending the relative url from the service to the CDN base
     * URL. It subclasses Request<byte[]> directly with no success listener, so the bytes are
     * handled in deliverResponse. Any download error reports code 0 with an empty value.
     */
    private static void downloadArchive(final String dataKey, String url, final ArchiveResultCallback resultCallback) {
        Request<?> request = new Request<byte[]>(Request.Method.GET, Constants.Urls.URL_HOST_CLOUD_ARCHIVE + url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The status code is used only in the log; it is 0 when no HTTP response arrived
                // at all.
                int errCode;
                if (volleyError == null || volleyError.networkResponse == null) {
                    errCode = 0;
                } else {
                    errCode = volleyError.networkResponse.statusCode;
                }
                resultCallback.onResult(0, "get cloud archive fail, reason：download file fail", dataKey, "");
                log("download file fail ：status code ：" + errCode);
            }
        }) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBizName() {
                return HostConstants.CDN_ARCHIVE.getBizName();
            }

            // Decodes the bytes as UTF-8, then URL-decodes them to undo the encoding applied on
            // upload, so a stored "level%3D3" is delivered as "level=3". The callback then gets
            // code 1 with that text.
            @Override
            protected void deliverResponse(byte[] response) {
                String result;
                try {
                    result = new String(response, "utf-8");
                    // If URL decoding throws, the plain UTF-8 text is delivered as the value
                    // instead of failing the fetch.
                    try {
                        result = URLDecoder.decode(result, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    log("download file content：" + result);
                    resultCallback.onResult(1, "get cloud archive success", dataKey, result);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    resultCallback.onResult(0, "get cloud archive fail, reason：download file fail", dataKey, "");
                }
            }
        };
        VolleySingleton.getInstance(UserAppHelper.getApplication()).getRequestQueue().add(request);
    }

    private static void writeLog(String msg) {
        AppLogger.debug("CloudArchiveHelper", msg);
    }

    /**
     * Package-visible entry for debug logging; writeLog tags each message with CloudArchiveHelper.
     */
    static void log(String msg) {
        writeLog(msg);
    }

    /**
     * Uploads dataValue under dataKey. The value is URL-encoded first, so "a b&c" is sent as
     * "a+b%26c" and comes back as "a b&c" through downloadArchive's decode. The callback gets 1
     * only when the decrypted reply carries code "0000", and 0 otherwise.
     */
    public static void reportCloudArchive(final String dataKey, String dataValue, final ArchiveOpCallback opCallback) {
        final Map<String, String> params = new HashMap<>();
        // If encoding throws, for example on a null value, dataValue is sent as passed.
        try {
            dataValue = URLEncoder.encode(dataValue, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put(Constants.JSON_DATAKEY, dataKey);
        params.put(Constants.JSON_CHANNEL, ChannelUtil.getInstance().getChannel());
        params.put(Constants.JSON_DATAVALUE, dataValue);
        params.put(Constants.JSON_DEVICEID, DevicesUtils.getDeviceId());
        VolleySingleton.getInstance(UserAppHelper.getApplication()).getRequestQueue()
                .add(new StringRequest(Request.Method.POST, Constants.Urls.URL_ARCHIVE_REPORT, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseJson) {
                        if (TextUtils.isEmpty(responseJson)) {
                            opCallback.onResult(0, "upload cloud archive fail", dataKey);
                            return;
                        }
                        try {
                            String decode = AesCipherUtil.decryptText(responseJson, archiveKey, "0000000000000000");
                            log("upload cloud archive result ：" + decode);
                            JSONObject jObj = new JSONObject(decode);
                            // Both the presence of code and its value "0000" are required;
                            // anything else, including "-10", is a failure here.
                            if (jObj.has(Constants.JSON_CODE) && TextUtils.equals("0000", jObj.optString(Constants.JSON_CODE))) {
                                opCallback.onResult(1, "upload cloud archive success", dataKey);
                            } else {
                                opCallback.onResult(0, "upload cloud archive fail", dataKey);
                            }
                            // Returning here means the failure report below runs only when
                            // decryption or parsing threw.
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        opCallback.onResult(0, "upload cloud archive fail", dataKey);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Logs the Volley message, then reports failure with the same text as a
                        // rejected upload.
                        log("upload cloud archive fail...>" + volleyError.getMessage());
                        opCallback.onResult(0, "upload cloud archive fail", dataKey);
                    }
                }) {
                    @Override
                    protected boolean useFrameworkEncryption() {
                        return true;
                    }

                    @Override
                    public String getBizName() {
                        return HostConstants.CLOUDARCHIVE.getBizName();
                    }

                    // Same body scheme as the fetch; here the JSON also carries the URL-encoded
                    // value.
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> pamsMap = new HashMap<>();
                        String json = new Gson().toJson(params);
                        pamsMap.put("", Constants.HTTP_COMM_PARAM);
                        pamsMap.put("ENCODE_DATA", StringUtils.encode(UserAppEnv.getAppEnv().jniCall("3", json)));
                        log("upload cloud archive params = ：" + json);
                        return pamsMap;
                    }

                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        String parsed;
                        try {
                            parsed = new String(response.data, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            parsed = null;
                        }
                        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                    }
                });
    }

    /**
     * Deletes the data for dataKeys, which is passed to the service as one string. The callback
     * echoes dataKeys in its key slot, with 1 only for a reply code of "0000".
     */
    public static void deleteCloudArchive(final String dataKeys, final ArchiveOpCallback opCallback) {
        final Map<String, String> params = new HashMap<>();
        // Null or empty dataKeys leaves the field out of the JSON instead of sending an empty
        // value; channel and device id are still sent.
        if (!TextUtils.isEmpty(dataKeys)) {
            params.put(Constants.JSON_DATAKEYS, dataKeys);
        }

        params.put(Constants.JSON_CHANNEL, ChannelUtil.getInstance().getChannel());
        params.put(Constants.JSON_DEVICEID, DevicesUtils.getDeviceId());
        VolleySingleton.getInstance(UserAppHelper.getApplication()).getRequestQueue()
                .add(new StringRequest(Request.Method.POST, Constants.Urls.URL_DELETE_ARCHIVE_DATA, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseJson) {
                        if (TextUtils.isEmpty(responseJson)) {
                            opCallback.onResult(0, "delete cloud archive fail", dataKeys);
                            return;
                        }
                        try {
                            String decoded = AesCipherUtil.decryptText(responseJson, archiveKey, "0000000000000000");
                            log("delete cloud archive result ：" + decoded);
                            JSONObject jObj = new JSONObject(decoded);
                            if (jObj.has(Constants.JSON_CODE) && TextUtils.equals("0000", jObj.optString(Constants.JSON_CODE))) {
                                opCallback.onResult(1, "delete cloud archive success", dataKeys);
                            } else {
                                opCallback.onResult(0, "delete cloud archive fail", dataKeys);
                            }
                            // As in reportCloudArchive, the failure report below runs only after
                            // an exception.
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        opCallback.onResult(0, "delete cloud archive fail", dataKeys);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        log("delete cloud archive fail...>" + volleyError.getMessage());
                        opCallback.onResult(0, "delete cloud archive fail", dataKeys);
                    }
                }) {
                    @Override
                    protected boolean useFrameworkEncryption() {
                        return true;
                    }

                    @Override
                    public String getBizName() {
                        return HostConstants.CLOUDARCHIVE.getBizName();
                    }

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> pamsMap = new HashMap<>();
                        String json = new Gson().toJson(params);
                        pamsMap.put("", Constants.HTTP_COMM_PARAM);
                        pamsMap.put("ENCODE_DATA", StringUtils.encode(UserAppEnv.getAppEnv().jniCall("3", json)));
                        log("delete cloud archive params = ：" + json);
                        return pamsMap;
                    }

                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        String parsed;
                        try {
                            parsed = new String(response.data, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            parsed = null;
                        }
                        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                    }
                });
    }

    /** The game's calls: the results reach it through GameCallbackHandler (ids 49, 50, 51). */
    public static void uploadCloudArchiveStatic(String dataKey, String dataValue) {
        reportCloudArchive(dataKey, dataValue, GameCallbackHandler.getInstance()::reportCloudArchiveUpload);
    }

    /**
     * Fetch results reach reportCloudArchivePull after one or two requests, depending on whether
     * the service returns a download path.
     */
    public static void pullCloudArchiveStatic(String dataKey) {
        getCloudArchive(dataKey, GameCallbackHandler.getInstance()::reportCloudArchivePull);
    }

    /**
     * dataKeys is passed on unchanged, so an empty string leaves the field out of the delete
     * request.
     */
    public static void deleteCloudArchiveStatic(String dataKeys) {
        deleteCloudArchive(dataKeys, GameCallbackHandler.getInstance()::reportCloudArchiveDelete);
    }

    /**
     * JSON field names shared by the three request maps and the reply parsing; HTTP_COMM_PARAM is
     * the fixed value sent beside ENCODE_DATA.
     */
    interface Constants {
        String HTTP_COMM_PARAM = "1.1";
        String JSON_CODE = "code";
        String JSON_DATA = "data";
        String JSON_DATAKEY = "dataKey";
        String JSON_DATAKEYS = "dataKeys";
        String JSON_DATAVALUE = "";
        String JSON_DEVICEID = "deviceId";
        String JSON_DOWNLOAD_URL = "downloadUrl";

        String JSON_CHANNEL = "";

        /**
         * Three POST endpoints on the archive service, and the CDN base to which downloadArchive
         * appends the relative downloadUrl.
         */
        public interface Urls {
            String URL_CLOUD_ARCHIVE = "https://archive.cloudsave.example:8637/CloudArchiveServ/device/getData";
            String URL_ARCHIVE_REPORT = "https://archive.cloudsave.example:8637/CloudArchiveServ/device/reportData";
            String URL_DELETE_ARCHIVE_DATA = "https://archive.cloudsave.example:8637/CloudArchiveServ/device/delData";
            String URL_HOST_CLOUD_ARCHIVE = "https://cdn-archive.cloudsave.example/";
        }
    }

    /**
     * Result of an upload or delete: code 1 for success, 0 for failure, with the key or the
     * dataKeys string that was sent.
     */
    public interface ArchiveOpCallback {
        void onResult(int code, String msg, String dataKey);
    }

    /**
     * Result of a fetch: dataValue is "" both on failure and when nothing is stored, so only code
     * tells an empty save (1) from an error (0).
     */
    public interface ArchiveResultCallback {
        void onResult(int code, String msg, String dataKey, String dataValue);
    }
}

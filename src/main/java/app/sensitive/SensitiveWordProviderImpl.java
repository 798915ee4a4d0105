/*
 * Sends text or image references to a remote sensitive-word service and hands the reply string to
 * a callback. checkThirdSensitiveInfo validates the input, builds the request parameters and picks
 * the text or image endpoint. requestSensitiveWord then queues a Volley POST whose form body
 * carries those parameters as JSON run through a native call, and it decrypts the response with
 * AES before passing it on. Callers always get a string back: a canned success JSON when checking
 * is disabled, and "{}" for empty input, unknown types or network errors.
 */
package app.sensitive;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.common.common.AppType;
import com.common.common.ConstantReader;
import com.common.common.HostConstants;
import com.common.common.UserAppEnv;
import com.common.common.UserAppHelper;
import com.common.common.net.NetConfig;
import com.common.common.utils.AesCipherUtil;
import com.common.common.utils.AppIdentityUtils;
import com.common.common.utils.AppLogger;
import com.common.common.utils.ResultCallback;
import com.common.common.utils.StringUtils;
import com.common.route.sensitiveword.SensitiveWordProvider;
import com.google.gson.Gson;

import cipher.CipherKeyProvider;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class SensitiveWordProviderImpl implements SensitiveWordProvider {

    /**
     * Set on the first check from the BANHAO_PROJECT flag ("1" if true, else "0") and reused by
     * later checks on this instance.
     */
    private String lexicon;
    public static final String CRYPT_KEY = CipherKeyProvider.getKey(new byte[]{},new byte[]{});

    @Override
    public void init() {

    }

    @Override
    public void checkThirdSensitiveInfo(int type, String checkInfo, String scene, final ResultCallback<String> callback) {
        // When checking is off, no request is made and the callback gets a success reply whose
        // levelFlag is false.
        if(!NetConfig.getInstance().isSensitiveCheckEnabled(UserAppHelper.getApplication())){
            callback.onResult(defaultResponseJson());
            return;
        }
        logDebug("三方敏感词检测: type = " + type + " ,checkInfo = " + checkInfo + " ,scene = " + scene);
        if (TextUtils.isEmpty(checkInfo)) {
            logDebug("");
            callback.onResult("{}");
            return;
        }
        if(TextUtils.isEmpty(lexicon)) {
            boolean isBanhao = ConstantReader.getAdsBoolean("BANHAO_PROJECT", false);
            logDebug("" + isBanhao);
            lexicon = isBanhao ? "1" : "0";
        }
        final Map<String, String> params = new HashMap<>(5);
        params.put("", getAppTypeParam());
        params.put("lexicon", lexicon);
        if(!TextUtils.isEmpty(scene)) {
            params.put("scene", scene);
        }
        // Type 1 posts the text itself and type 2 posts checkInfo as the image value; any other
        // type answers "{}" without sending a request.
        if (type == 1) {
            params.put("text", checkInfo);
            requestSensitiveWord("/sensitive/v1/text/check", params, callback);
        } else if (type == 2) {
            params.put("img", checkInfo);
            requestSensitiveWord("/sensitive/v1/image/check", params, callback);
        } else {
            logDebug("");
            callback.onResult("{}");
        }
    }

    private String defaultResponseJson(){
        return "{\"code\":\"200\",\"msg\":\"success\",\"data\":{\"levelFlag\":false,\"requestId\":\"\"}}\n";
    }

    /**
     * Returns right after queuing, and the callback runs later from the listener or the error
     * listener.
     */
    private void requestSensitiveWord(final String url, final Map<String, String> params, final ResultCallback<String> callback) {
        logDebug("getSensitiveWordByUrl：https://sensitive-word-service.example:8632" + url);
        RequestQueue queue = VolleySingleton.getInstance(UserAppHelper.getApplication()).getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://sensitive-word-service.example:8632" + url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An empty body skips decryption, and if decryption throws, the undecrypted text
                // is passed to the callback.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        response = AesCipherUtil.decryptText(response, CipherKeyProvider.getKey(new byte[]{},new byte[]{}),
                                "0000000000000000");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                logDebug(""+response);
                callback.onResult(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logDebug("" + error);
                if(error != null) {
                    error.printStackTrace();
                }
                // Errors never reach the caller as exceptions; they are reported as "{}".
                callback.onResult("{}");
            }
        }) {
            @Override
            public String getBizName() {
                return HostConstants.SENSITIVEWORDSERV.getBizName();
            }

            @Override
            protected boolean useFrameworkEncryption() {
                return true;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = null;
                try {
                    // Every Java platform must support UTF-8, so the null fallback is not expected
                    // to be reached.
                    parsed = new String(response.data, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when building the form body. The parameter map becomes JSON,
                // goes through jniCall with "3" and then StringUtils.encode, and is sent as the
                // ENCODE_DATA field.
                String json = new Gson().toJson(params);
                logDebug(""+json);
                Map<String, String> encodeMap = new HashMap<>();
                encodeMap.put("", "2.2");
                encodeMap.put("ENCODE_DATA", StringUtils.encode(UserAppEnv.getAppEnv().jniCall("3",json)));
                logDebug(""+StringUtils.encode(UserAppEnv.getAppEnv().jniCall("3",json)));
                return encodeMap;
            }
            @Override
            public boolean isUseApiSix() {
                return true;
            }
        };
        // The tag lets all such pending requests be cancelled together through the queue's
        // cancelAll.
        stringRequest.setTag("SensitiverWordThread");
        queue.add(stringRequest);
    }

    private void logDebug(String message){
        AppLogger.logDebug("Sensitive-online",message);
    }

    private String getAppTypeParam() {
        // SDK builds send the app key read from the application, and other builds send the key
        // from getUmengAppKey.
        if (AppType.SDK.name.equals(UserAppHelper.getAppName())) {
            return AppIdentityUtils.getAppKey(UserAppHelper.getApplication());
        }
        return AppIdentityUtils.getInstance().getUmengAppKey();
    }
}

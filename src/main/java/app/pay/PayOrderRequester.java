/*
 * Sends the payment flow's order requests to the PayServer v3 endpoints: creating and verifying
 * orders, querying order status and pending orders, and reporting shipping and resend results. The
 * static flag enableRemoveNewOrder selects the flow. When it is set (and, for newOrder, the last
 * network request succeeded), newOrder makes the order number and its MD5 sign locally and
 * verifyOrder posts a full purchaseOrder. Otherwise they call preOrder and verifyOrder, and each
 * path records its choice through RandomUtils.setOrderMode. Request bodies reuse helper-built JSON
 * strings for biz, user, ext and third-party info, and per-order ext info is read from
 * SharedPreferences through a one-entry static cache.
 */
package app.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.RequestStatusRecord;
import com.android.volley.toolbox.Volley;
import com.common.common.AppType;
import com.common.common.AppVersionUtils;
import com.common.common.Channel;
import com.common.common.ConstantReader;
import com.common.common.UserAppHelper;
import com.common.common.net.NetConfigHelper;
import com.common.common.utils.AdIdHelper;
import com.common.common.utils.AdMathUtils;
import com.common.common.utils.AppIdentityUtils;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.GaidHelper;
import com.common.common.utils.LocaleUtils;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.pay.ErrorCode;
import com.common.pay.NetResultBean;
import com.common.pay.PayCallback;
import com.common.pay.PayLog;
import com.common.pay.PayManagerCom;
import com.common.pay.PayNewOrderOut;
import com.common.pay.PayQryFixOrderOut;
import com.common.pay.PayRequestHelper;
import com.common.pay.PayVerifyOrderNoResponse;
import com.common.pay.RandomUtils;
import com.common.pay.RetryRequestHelper;
import com.common.pay.VerifyOrderCallback;
import com.common.pay.VerifyOrderRequest;
import com.common.pay.bean.PayNewOrderOutV3;
import com.common.pay.bean.PayOrderInfoListOutV3;
import com.common.pay.bean.PayQryPendingOrderOutV3;
import com.common.pay.response.PayQryRefundProductOut;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import clock.ServerClock;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import payapi.PayServerApi;
import tracking.TrackingObject;

public class PayOrderRequester implements PayServerApi {

    /**
     * Key of the ads constant passed as the second argument when enableRemoveNewOrder is computed.
     */
    private static String configKey = "enableRemoveNewOrder";

    /**
     * Computed once when the class is initialized and not recomputed in this class; only a
     * resulting int of exactly 1 turns it on. It alone picks the verifyOrder endpoint, and
     * together with the last request's status it decides whether newOrder skips the server.
     */
    public static boolean enableRemoveNewOrder = AdMathUtils.getInt(com.common.common.AppVersionUtils.getOnlineConfigParams("enable_remove_new_order"), ConstantReader.getAdsInt(configKey, 0)) == 1;

    /**
     * 支付请求和新订单 查询 在各个渠道的通用处理
     */
    @Override
    public void queryPayStatus(String orderNos, int retryCount, final PayCallback callback) {
        // An empty or null orderNos fails at once through callback.onFailed with PARAM_ERR and
        // sends nothing. Otherwise orderNos is a comma-separated list sent as an array, so "A,B"
        // becomes ["A","B"]. A positive retryCount routes the query through RetryRequestHelper
        // with that many retries, while zero or a negative value sends a single request.
        PayLog.debug("PayModule-PayManagerCom", "COMPayUtil---qryPayStatus");
        if (TextUtils.isEmpty(orderNos)) {
            callback.onFailed(ErrorCode.PARAM_ERR.code, ErrorCode.PARAM_ERR.msg);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        // The aid is the app key for SDK builds and the channel otherwise; every request built in
        // this class makes the same choice.
        if (AppType.SDK.equals(UserAppHelper.getAppName())) {
            params.put("aid", AppIdentityUtils.getAppKey(UserAppHelper.getApplication()));
        } else {
            params.put("aid", UserAppHelper.getChannel());
        }
        params.put("payChnl", PayManagerCom.getInstance().getPayChannel(""));
        params.put("pkg", UserAppHelper.getApplication().getPackageName());
        params.put("orderNos", TextUtils.isEmpty(orderNos) ? new String[0] : orderNos.split(","));
        PayLog.debug("PayModule-PayManagerCom", "qryPayStatus params = " + params + ",retryCount " + retryCount);
        if (retryCount > 0) {
            RetryRequestHelper.getInstance().queryWithRetry(params, com.common.pay.RandomUtils.getBaseUrl(),
                    "/PayServer/api/v3/order/list/queryOrderInfoListByOrderNos",
                    new TypeToken<PayOrderInfoListOutV3>() {
                    }.getType(), "3.0", "apiver", retryCount, callback);
        } else {
            PayRequestHelper.request(params, com.common.pay.RandomUtils.getBaseUrl(),
                    "/PayServer/api/v3/order/list/queryOrderInfoListByOrderNos",
                    new TypeToken<PayOrderInfoListOutV3>() {
                    }.getType(), callback);
        }
    }

    @Override
    public void upDeliverStatus(String orderNo, String sdkOrderNo, String thirdOrderNo,
                                PayCallback<NetResultBean> callback) {
        // Ship status 10 is also what upSendStatus sends, while upRefundProductResult sends 12;
        // only orderNo from these arguments goes into the request.
        updateShipStatus(orderNo, 10, callback);
    }

    @Override
    public void queryRefundProduct(Context context, PayCallback<PayQryRefundProductOut> callback) {
    }

    /**
     * 确认订单 在各个渠道的通用处理
     */
    @Override
    public void verifyOrder(String payChnl, String orderNo, String thirdOrderNo, String prodId, int prodType,
                            String credentials, int prodNum, String userId,
                            final VerifyOrderCallback<PayVerifyOrderNoResponse> callback) {

        // The branch depends only on enableRemoveNewOrder, unlike newOrder, which also requires
        // the last request to have succeeded. Order mode 2 goes with the purchaseOrder endpoint
        // and mode 1 with the verifyOrder endpoint, the same pairing of modes that newOrder sets.
        if (enableRemoveNewOrder) {
            RandomUtils.setOrderMode(2);

            Map<String, Object> params = new HashMap<>();
            params.put("apiVer", "3.0");
            params.put("prodId", prodId);
            params.put("currency", "CNY");
            params.put("prodNum", prodNum);
            params.put("prodType", toProdType(prodType));
            // Sent as the fixed value 20, the code that toPayStatus gives for "1".
            params.put("payStatus", 20);
            params.put("orderNo", orderNo);
            params.put("linkedOrderNo", orderNo);
            params.put("thirdOrderNo", thirdOrderNo);
            params.put("pkg", UserAppHelper.getApplication().getPackageName());
            params.put("deviceId", UserAppHelper.getDeviceInfo(false));
            params.put("userId", RandomUtils.getUserId(UserAppHelper.getApplication()));
            params.put("amount", PayManagerCom.getInstance().getProductPrice(prodId));
            params.put("payChnl", payChnl);
            params.put("prodName", PayManagerCom.getInstance().getProductName(prodId));
            if (AppType.SDK.equals(UserAppHelper.getAppName())) {
                params.put("aid", AppIdentityUtils.getAppKey(UserAppHelper.getApplication()));
            } else {
                params.put("aid", UserAppHelper.getChannel());
            }

            params.put("bizInfo", buildBizInfo());
            params.put("userInfo", buildUserInfo());

            // extInfo is rebuilt from whatever loadPayExtInfo finds under this orderNo, falling
            // back to the stored strong-net biz info when nothing usable is stored.
            params.put("extInfo", buildExtInfo(orderNo));
            params.put("thirdInfo", buildThirdInfo(payChnl, credentials, userId));

            PayLog.debug("PayModule-IPayExperience", "verifyOrder params = " + params);

            VerifyOrderRequest verifyOrderNoRequest = new VerifyOrderRequest();

            // Both callbacks only log and forward to the caller's callback, which may be null. On
            // success, data is dereferenced for logging before it is forwarded, so it must be
            // non-null.
            verifyOrderNoRequest.send(com.common.pay.RandomUtils.getBaseUrl(), "/PayServer/api/v3/order/purchaseOrder", params, new VerifyOrderCallback<PayVerifyOrderNoResponse>() {
                @Override
                public void onOrderFailed(String errorCode, String errorMessage) {
                    PayLog.debug("PayModule-IPayExperience", "verifyOrder onOrderFailed--- code = " + errorCode + ", "
                            + "errorMsg = " + errorMessage);

                    if (callback != null) {
                        callback.onOrderFailed(errorCode, errorMessage);
                    }
                }

                @Override
                public void onOrderSuccess(PayVerifyOrderNoResponse data) {
                    PayLog.debug("PayModule-IPayExperience",
                            "verifyOrder onOrderSuccess--- code = " + data.getCode() + ", " +
                                    "msg = " + data.getMsg());
                    if (callback != null) {
                        callback.onOrderSuccess(data);
                    }
                }
            });

        } else {
            RandomUtils.setOrderMode(1);

            Map<String, Object> params = new HashMap<>();
            params.put("amount", PayManagerCom.getInstance().getProductPrice(prodId));
            params.put("apiVer", "3.0");
            params.put("currency", "CNY");
            if (AppType.SDK.equals(UserAppHelper.getAppName())) {
                params.put("aid", AppIdentityUtils.getAppKey(UserAppHelper.getApplication()));
            } else {
                params.put("aid", UserAppHelper.getChannel());
            }
            // This path sends DevicesUtils.getDefaultDeviceId() and the key productId, while the
            // purchaseOrder path sends UserAppHelper.getDeviceInfo(false) and the key prodId.
            params.put("deviceId", DevicesUtils.getDefaultDeviceId());
            params.put("linkedOrderNo", orderNo);
            params.put("orderNo", orderNo);
            params.put("payChnl", payChnl);
            params.put("pkg", UserAppHelper.getApplication().getPackageName());
            params.put("prodNum", prodNum);
            params.put("prodType", toProdType(prodType));
            params.put("productId", prodId);
            params.put("thirdInfo", buildThirdInfo(payChnl, credentials, userId));
            params.put("thirdOrderNo", thirdOrderNo);

            PayLog.debug("PayModule-PayManagerCom", "verifyOrder params = " + params);

            VerifyOrderRequest verifyOrderNoRequest = new VerifyOrderRequest();

            verifyOrderNoRequest.send(com.common.pay.RandomUtils.getBaseUrl(), "/PayServer/api/v3/order/verifyOrder", params, new VerifyOrderCallback<PayVerifyOrderNoResponse>() {
                @Override
                public void onOrderFailed(String errorCode, String errorMessage) {
                    PayLog.debug("PayModule-PayManagerCom", "verifyOrder onOrderFailed--- code = " + errorCode + ", "
                            + "errorMsg = " + errorMessage);
                    if (callback != null) {
                        callback.onOrderFailed(errorCode, errorMessage);
                    }
                }

                @Override
                public void onOrderSuccess(PayVerifyOrderNoResponse data) {
                    PayLog.debug("PayModule-PayManagerCom",
                            "verifyOrder onOrderSuccess--- code = " + data.getCode() + ", " +
                                    "msg = " + data.getMsg());
                    if (callback != null) {
                        callback.onOrderSuccess(data);
                    }
                }
            });
        }

    }

    @Override
    public void queryFixOrder(Context context, PayCallback<PayQryFixOrderOut> callback) {
    }

    @Override
    public void upRefundProductResult(String orderNo, PayCallback<NetResultBean> callback) {
        PayLog.debug("PayModule-PayManagerCom", "COMPayUtil---upyRefundProductResult");
        // Uses the same updateShipStatus endpoint as upDeliverStatus, but with ship status 12.
        updateShipStatus(orderNo, 12, callback);
    }

    /**
     * 查询待发货订单 在各个渠道的通用处理
     */
    @Override
    public void queryPendingOrder(Context context, final PayCallback<PayQryPendingOrderOutV3> callback) {
        // Lists the server's pending orders for this aid, device id and user id. The reply is
        // parsed as PayQryPendingOrderOutV3 and handed straight to the callback.
        PayLog.debug("PayModule-PayManagerCom", "COMPayUtil---queryPendingOrder");
        Map<String, Object> params = new HashMap<>();
        if (AppType.SDK.equals(UserAppHelper.getAppName())) {
            params.put("aid", AppIdentityUtils.getAppKey(UserAppHelper.getApplication()));
        } else {
            params.put("aid", UserAppHelper.getChannel());
        }
        params.put("deviceId", DevicesUtils.getDeviceId(false));
        params.put("userId", RandomUtils.getUserId(context));
        PayLog.debug("PayModule-PayManagerCom", "queryPendingOrder params = " + params);
        PayRequestHelper.requestWithVersion(params, com.common.pay.RandomUtils.getBaseUrl(), "/PayServer/api/v3/order/list/pending", new TypeToken<PayQryPendingOrderOutV3>() {
        }.getType(), "3.0", "apiVer", callback);
    }

    @Override
    public void upSendStatus(String orderNo, String sdkOrderNo, String prodId, String prodName,
                             String thirdOrderNo, PayCallback<NetResultBean> callback) {
        PayLog.debug("PayModule-PayManagerCom", "COMPayUtil---upSendStatus");
        updateShipStatus(orderNo, 10, callback);
    }

    /**
     * 重发订单上传结果 在各个渠道的通用处理
     */
    @Override
    public void upResendResult(String orderNo, final String prodId, String payStatus, String prodType, int failCode,
                               String payResult, String txid, float amount, String currency, String payTime,
                               int prodNum, final PayCallback<NetResultBean> callback) {
        // Posts the result of a resent order to payResult with up to 10 retries. The payStatus
        // string is mapped through toPayStatus, and the product type is looked up from prodId
        // through PayManagerCom rather than taken from the prodType argument.
        PayLog.debug("PayModule-PayManagerCom", "COMPayUtil---upResendResult");
        final Map<String, Object> params = new HashMap<>();
        params.put("amount", amount);
        params.put("apiVer", "3.0");
        params.put("currency", currency);
        if (AppType.SDK.equals(UserAppHelper.getAppName())) {
            params.put("aid", AppIdentityUtils.getAppKey(UserAppHelper.getApplication()));
        } else {
            params.put("aid", UserAppHelper.getChannel());
        }
        params.put("deviceId", DevicesUtils.getDefaultDeviceId());
        params.put("orderNo", orderNo);
        params.put("payStatus", toPayStatus(payStatus));
        params.put("prodNum", 1);
        params.put("prodType", toProdType(PayManagerCom.getInstance().getProductType(prodId)));
        params.put("bizInfo", buildBizInfo());
        params.put("userInfo", buildUserInfo());
        // A failCode of -1 leaves the key out of the request, while failResult is always sent and
        // carries payResult.
        if (failCode != -1) {
            params.put("failCode", failCode);
        }
        params.put("failResult", payResult);
        PayLog.debug("PayModule-PayManagerCom", "upSendStatus params = " + params);
        ((Activity) UserAppHelper.getInstance().getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread of the context held by UserAppHelper. That context must be
                // an Activity, otherwise the cast throws ClassCastException before anything is
                // sent.
                RetryRequestHelper.getInstance().postWithRetry(params,
                        com.common.pay.RandomUtils.getBaseUrl(), "/PayServer/api/v3/order/payResult",
                        new TypeToken<NetResultBean>() {
                        }.getType(), "3.0", "apiVer", 10, callback);
            }
        });
    }

    /**
     * 创建新订单
     */
    @Override
    public void newOrder(final Context context, String prodId, String prodName, String prodType,
                         float amount, String payChannel, String ext2, String bizInfo,
                         final PayCallback callback) {

        // The lightweight path needs a non-null recent status whose last request succeeded, with
        // the flag also set. No request is made in that case: the order number and sign come from
        // generateOrderNo and signMd5, and callback.onSuccess runs synchronously on the caller's
        // thread with a PayNewOrderOut. Otherwise the mode is set to 1 and a preOrder request is
        // sent, whose PayNewOrderOutV3 reply goes to the callback.
        RequestStatusRecord.RecentStatus recentStatus = Volley.getRecentRequestInfo();
        if (recentStatus != null && recentStatus.getRequestSuccess() && enableRemoveNewOrder) {
            PayLog.debug("PayModule-IPayExperience", "最近一次请求的网络质量状态良好" + "_在线参数配置:" + enableRemoveNewOrder + "命中验单轻量化");
            RandomUtils.setOrderMode(2);

            // 验单轻量化
            PayNewOrderOut payNewOrderOut = new PayNewOrderOut();
            String orderNo = generateOrderNo();
            final String orderSign = signMd5(orderNo);
            payNewOrderOut.setOrderNo(orderNo);
            payNewOrderOut.setOrderSign(orderSign);
            if (callback != null) callback.onSuccess(payNewOrderOut);
        } else {
            PayLog.debug("PayModule-IPayExperience", "最近一次请求的网络质量状态不佳" + "_在线参数配置:" + enableRemoveNewOrder + "命中预下单");
            RandomUtils.setOrderMode(1);

            final Map<String, Object> params = new HashMap<>();
            params.put("amount", amount);
            params.put("apiVer", "3.0");
            params.put("bizInfo", buildBizInfo());
            params.put("currency", "CNY");
            if (AppType.SDK.equals(UserAppHelper.getAppName())) {
                params.put("aid", AppIdentityUtils.getAppKey(UserAppHelper.getApplication()));
            } else {
                params.put("aid", UserAppHelper.getChannel());
            }
            params.put("deviceId", UserAppHelper.getDeviceInfo(false));
            // The caller's ext2 and bizInfo are embedded as given, rather than read from the
            // stored ext info the way the purchaseOrder path of verifyOrder reads them.
            params.put("extInfo", buildExtInfoWithBiz(ext2, bizInfo));
            params.put("payChnl", payChannel);
            params.put("pkg", UserAppHelper.getApplication().getPackageName());
            params.put("prodId", prodId);
            params.put("prodName", prodName);
            params.put("prodNum", "1");
            params.put("regionCode", DevicesUtils.getRegionCode(UserAppHelper.getApplication()));
            params.put("userId", RandomUtils.getUserId(context));
            params.put("userInfo", buildUserInfo());

            PayLog.debug("PayModule-PayManagerCom", "newOrder params : " + params);
            PayRequestHelper.requestWithVersion(params,
                    com.common.pay.RandomUtils.getBaseUrl(), "/PayServer/api/v3/order/preOrder",
                    new TypeToken<PayNewOrderOutV3>() {
                    }.getType(), "3.0", "apiVer", callback);
        }
    }

    /**
     * Shared Gson instance used by loadPayExtInfo and buildSegmentationInfo; the other builders
     * create their own.
     */
    private static final Gson gson = new Gson();

    /**
     * One-entry cache holding the last ext-info map, tagged by its own "_cache_order_no" entry. It
     * is volatile, so a map filled on one thread is seen complete by other threads once it is
     * assigned.
     */
    private static volatile Map<String, String> _cache = null;

    /**
     * Source of the two random four-digit blocks at the end of each order number.
     */
    private static final SecureRandom ORDER_RANDOM = new SecureRandom();


    /**
     * Builds a 25-digit number: the 4-digit year, then month, day, hour, minute and second as 2
     * digits each, then 3-digit milliseconds and two random values zero-padded to 4 digits. For
     * example, random values 7 and 1234 make the number end in "00071234". Server time is used
     * when ServerClock returns a nonzero value, otherwise the device clock, and the fields are
     * read in the default time zone.
     */
    public static String generateOrderNo() {
        Calendar calendar = Calendar.getInstance();
        long nnowTime = ServerClock.getServerTime();
        if (nnowTime != 0) {
            calendar.setTimeInMillis(nnowTime);
        }
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so 1 is added to give 01 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int milliSecond = calendar.get(Calendar.MILLISECOND);
        int suji = ORDER_RANDOM.nextInt(10000);
        int suju = ORDER_RANDOM.nextInt(10000);
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.ENGLISH, "%04d%02d%02d%02d%02d%02d%03d%04d%04d", year, month,
                day, hour, minute, second, milliSecond, suji, suju);
    }


    /**
     * Returns the cached map itself when the order number matches, so callers share it and any
     * change they make alters the cache. Otherwise it parses the JSON stored under the order
     * number in the "pay_module_ext_info" tag. A missing, empty or unparseable entry yields a map
     * holding only businessInfo from "pay_module_strong_net_biz_info". Only a non-empty order
     * number is cached, and it is written into the map as "_cache_order_no", so the returned map
     * contains that entry as well.
     */
    public static Map<String, String> loadPayExtInfo(String curOrderNo) {
        if (!TextUtils.isEmpty(curOrderNo) &&
                _cache != null && curOrderNo.equals(_cache.get("_cache_order_no"))) {
            return _cache;
        }
        Map<String, String> map = null;
        if (!TextUtils.isEmpty(curOrderNo)) {
            String str = SharedPreferencesUtil.getInstance().getStringWithTag("pay_module_ext_info", curOrderNo, "");
            if (!TextUtils.isEmpty(str)) {
                try {
                    map = gson.fromJson(str, new TypeToken<Map<String, String>>() {
                    }.getType());
                } catch (Exception e) {
                    PayLog.error("PayModule-IPayExperience", "getSpExtInfo parse error: " + e.getMessage());
                }
            }
        }

        if (map == null) {
            String businessInfo = SharedPreferencesUtil.getInstance().getString("pay_module_strong_net_biz_info", "");
            map = new HashMap<>();
            map.put("businessInfo", businessInfo);
        }

        if (!TextUtils.isEmpty(curOrderNo)) {
            map.put("_cache_order_no", curOrderNo);
            _cache = map;
        }
        return map;
    }

    /**
     * Serializes ext1 to ext4 and bizInfo into one JSON string. ext3 and ext4 are themselves JSON
     * strings nested as string values, so they reach the server escaped. A missing or empty ext2
     * or businessInfo becomes "".
     */
    private String buildExtInfo(String curOrderNo) {
        Map<String, String> map = loadPayExtInfo(curOrderNo);
        String ext2 = map.get("ext2");
        String businessInfo = map.get("businessInfo");
        ext2 = TextUtils.isEmpty(ext2) ? "" : ext2;
        businessInfo = TextUtils.isEmpty(businessInfo) ? "" : businessInfo;

        Map<String, Object> params = new HashMap<>();
        params.put("ext1", PayManagerCom.getPlatKeyStatic());
        params.put("ext2", ext2);

        Map<String, Object> ext3Object = new HashMap<>();
        // Empty tracking names become "" so that every key is present; modelLevel is passed on as
        // returned.
        ext3Object.put("mainGameName",
                TextUtils.isEmpty(TrackingObject.getInstance().getMainGameName()) ? "" : TrackingObject.getInstance().getMainGameName());
        ext3Object.put("gameName",
                TextUtils.isEmpty(TrackingObject.getInstance().getGameName()) ? "" : TrackingObject.getInstance().getGameName());
        ext3Object.put("modelName",
                TextUtils.isEmpty(TrackingObject.getInstance().getModelName()) ? "" : TrackingObject.getInstance().getModelName());
        ext3Object.put("modelLevel", TrackingObject.getInstance().getModelLevel());
        String extStr = new Gson().toJson(ext3Object);
        params.put("ext3", extStr);
        params.put("bizInfo", businessInfo);
        params.put("ext4", buildSegmentationInfo());
        String extInfo = new Gson().toJson(params);
        return extInfo;
    }

    /**
     * Same layout as buildExtInfo, except that ext2 and bizInfo come straight from the arguments
     * without being normalized to "".
     */
    private static String buildExtInfoWithBiz(String ext2, String bizInfo) {

        Map<String, Object> params = new HashMap<>();
        params.put("ext1", PayManagerCom.getPlatKeyStatic());
        params.put("ext2", ext2);

        Map<String, Object> ext3Object = new HashMap<>();
        ext3Object.put("mainGameName",
                TextUtils.isEmpty(TrackingObject.getInstance().getMainGameName()) ? "" : TrackingObject.getInstance().getMainGameName());
        ext3Object.put("gameName",
                TextUtils.isEmpty(TrackingObject.getInstance().getGameName()) ? "" : TrackingObject.getInstance().getGameName());
        ext3Object.put("modelName",
                TextUtils.isEmpty(TrackingObject.getInstance().getModelName()) ? "" : TrackingObject.getInstance().getModelName());
        ext3Object.put("modelLevel", TrackingObject.getInstance().getModelLevel());
        String extStr = new Gson().toJson(ext3Object);
        params.put("ext3", extStr);
        try {
            params.put("bizInfo", bizInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("ext4", buildSegmentationInfo());
        String extInfo = new Gson().toJson(params);
        return extInfo;
    }


    /**
     * Only the fields for the matching channel are added. Google gets credentials and the network
     * group; Amazon gets userId, with credentials sent as receiptId; Huawei gets credentials and
     * the configured app id; Xiaomi gets userId as uid. Any other channel gives "{}".
     */
    private static String buildThirdInfo(String payChannel, String credentials, String userId) {
        Map<String, Object> params = new HashMap<>();
        if (TextUtils.equals(Channel.GOOGLE.getChannel(), payChannel)) {
            params.put("credentials", credentials);
            params.put("group", NetConfigHelper.getInstance().getGroup());
        } else if (TextUtils.equals(Channel.AMAZON.getChannel(), payChannel)) {
            params.put("userId", userId);
            params.put("receiptId", credentials);
        } else if (TextUtils.equals(Channel.HUAWEI.getChannel(), payChannel)) {
            params.put("credentials", credentials);
            // 获取 appId
            String appId = ConstantReader.getPayConstant("HUAWEI_APP_ID", "huawei_app_id",
                    "HUAWEI_APP_ID");
            params.put("appId", appId);
        } else if (TextUtils.equals(Channel.XIAOMI.getChannel(), payChannel)) {
            params.put("uid", userId);
        }

        String thirdInfo = new Gson().toJson(params);
        return thirdInfo;
    }

    /**
     * Maps 1 to 20, 2 to 10 and 3 to 30; any other value falls back to 20, the same as 1.
     */
    private static int toProdType(int prodType) {
        int newProdType = 20;
        if (prodType == 1) {
            newProdType = 20;
        } else if (prodType == 2) {
            newProdType = 10;
        } else if (prodType == 3) {
            newProdType = 30;
        }
        return newProdType;
    }

    /**
     * Maps "0" to 0, "1" to 20 and "2" to 10; null or any other string gives 0.
     */
    private static int toPayStatus(String payStatus) {
        int newPayStatus = 0;
        if (TextUtils.equals("0", payStatus)) {
            newPayStatus = 0;
        } else if (TextUtils.equals("1", payStatus)) {
            newPayStatus = 20;
        } else if (TextUtils.equals("2", payStatus)) {
            newPayStatus = 10;
        }
        return newPayStatus;
    }

    /**
     * 更新服务端物资发放状态
     */
    private void updateShipStatus(String orderNo, int shipStatus,
                                  final PayCallback<NetResultBean> callback) {
        // Posts orderNo with the given shipStatus. upDeliverStatus and upSendStatus pass 10, and
        // upRefundProductResult passes 12.
        PayLog.debug("PayModule-PayManagerCom", "COMPayUtil---updateShipStatus");
        Map<String, Object> params = new HashMap<>();
        if (AppType.SDK.equals(UserAppHelper.getAppName())) {
            params.put("aid", AppIdentityUtils.getAppKey(UserAppHelper.getApplication()));
        } else {
            params.put("aid", UserAppHelper.getChannel());
        }
        params.put("deviceId", DevicesUtils.getDeviceId(false));
        params.put("orderNo", orderNo);
        params.put("shipStatus", shipStatus);
        PayLog.debug("PayModule-PayManagerCom", "updateShipStatus params = " + params);
        PayRequestHelper.requestWithVersion(params, com.common.pay.RandomUtils.getBaseUrl(),
                "/PayServer/api/v3/order/updateShipStatus", new TypeToken<NetResultBean>() {
                }.getType(), "3.0", "apiVer", callback);
    }

    /**
     * Collects game, version, channel and advertising identifiers into a JSON string. newOrder,
     * the purchaseOrder path of verifyOrder and upResendResult send it as bizInfo.
     */
    private static String buildBizInfo() {
        // 构建bizInfo
        Map<String, Object> params = new HashMap<>();
        params.put("gameId", RandomUtils.getGameId());
        params.put("appVer", UserAppHelper.getMetaData(UserAppHelper.getApplication()));
        params.put("instVer", com.common.common.AppVersionUtils.getInstallVersion(UserAppHelper.getApplication()));
        params.put("chnlFlag", ChannelUtil.getInstance().getChannelFlag());
        params.put("chnlCountry", ChannelUtil.getInstance().getChannelCountry());
        params.put("chnlAb", ChannelUtil.getInstance().getChannelAb());
        params.put("chnlAzb", ChannelUtil.getInstance().getChannelAzb());
        params.put("afid", AppIdentityUtils.getAfid(UserAppHelper.getApplication()));
        params.put("adid", AdIdHelper.getAdid());
        params.put("chnl", UserAppHelper.getAppIdentifier());

        String bizInfo = new Gson().toJson(params);
        return bizInfo;
    }

    /**
     * Describes the device as a JSON string: os is the fixed "1", idfa is empty, and osVer is the
     * SDK level as a string, such as "33". gaid and oaid are passed on as the helpers return them.
     */
    private static String buildUserInfo() {
        Map<String, Object> params = new HashMap<>();
        params.put("model", UserAppHelper.getDeviceName());
        params.put("os", "1");
        params.put("androidId", UserAppHelper.getDeviceId());
        params.put("idfa", "");
        params.put("osVer", String.valueOf(Build.VERSION.SDK_INT));
        params.put("lang", LocaleUtils.getInstance().getLanguage(UserAppHelper.getApplication()));

        String gaid = GaidHelper.getInstance().getGaid();
        params.put("gaid", gaid);
        String oaid = DevicesUtils.getOaid();
        params.put("oaid", oaid);

        String userInfo = new Gson().toJson(params);
        return userInfo;
    }

    /**
     * Wraps the online "GetUserSegmentationLabel" value, defaulting to "", in a one-key JSON
     * object that becomes ext4.
     */
    private static String buildSegmentationInfo() {
        Map<String, String> params = new HashMap<>(2);
        params.put("user_segmentation_label", AdMathUtils.getString(AppVersionUtils.getOnlineConfigParams("GetUserSegmentationLabel"), ""));
        return gson.toJson(params);
    }


    /**
     * Hex MD5 of the order number, encoded with the platform default charset; the lightweight
     * newOrder path uses it as the order sign. A null input throws NullPointerException.
     */
    public static String signMd5(String origWord) {
        String originalString = origWord;
        return Md5Util.md5Hex(originalString.getBytes());
    }

}

/*
 * Turns native-side events such as login, payment, ads, cloud saves, rankings, location, watch
 * link and asset downloads into id-tagged callbacks for the game layer. getInstance lazily builds
 * one shared subclass, chosen from the app type that UserApp reports, and refreshes the static
 * appType on every call. Each report method writes a debug line through logCallback. Most then
 * pack their arguments into a fresh HashMap under fixed key names and pass it, with a decimal
 * string id, to the abstract dispatchCallback; the five list reports go to reportListCallback
 * instead. The ids, key names and boxed value types are the contract the receiving side reads.
 */
package app.callback;

import com.common.common.AppType;
import com.common.common.UserApp;
import com.common.common.utils.AppLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract because delivery is left to subclasses; the concrete methods here only shape payloads
 * and never deliver them themselves.
 */
public abstract class GameCallbackHandler {
    /**
     * Shared singleton. It is volatile so that a thread reading it as non-null outside the lock
     * also sees a fully constructed object, which the double-checked locking in getInstance
     * depends on.
     */
    protected volatile static GameCallbackHandler instance = null;
    /**
     * Tag passed to AppLogger.debug for every line written through logCallback.
     */
    private static String logTag = "COM-GameCallbackHelper";
    /**
     * Holds the last value read from UserApp.getAppType(). It stays "Undefined" until getInstance
     * first runs, and it drives both the log prefix and the login-code branch in
     * reportLoginResult.
     */
    private static String appType = "Undefined";

    /**
     * Protected, so outside this package only subclasses can create instances; callers normally go
     * through getInstance.
     */
    protected GameCallbackHandler() {
    }

    /**
     * Reads the app type on every call, even after the instance exists, so appType follows later
     * changes while the chosen subclass does not. For example, a first call under C_GAME_APP
     * builds GameCallbackImpl. A later call that reports a different type still returns that same
     * object, but it updates the log prefix and the login-code rule.
     */
    public static GameCallbackHandler getInstance() {
        appType = UserApp.getAppType();
        // This first check skips the lock on the common path once the instance is set.
        if (instance == null) {
            synchronized (GameCallbackHandler.class) {
                // This second check, inside the lock, stops two threads that both passed the first
                // check from each building an instance.
                if (instance == null) {
                    // Only an exact match with the C_GAME_APP name selects GameCallbackImpl, and
                    // any other value, including "Undefined", falls to DefaultGameCallback. A null
                    // app type gives false rather than an exception because the constant is the
                    // receiver of equals.
                    if (AppType.C_GAME_APP.name.equals(appType)){
                        instance = new GameCallbackImpl();
                    }else {
                        instance = new DefaultGameCallback();
                    }
                }
            }
        }
        return instance;
    }


    /**
     * Hook for reports whose payload is a list of string maps; ids 26, 27, 28, 30 and 31 arrive
     * here.
     */
    protected abstract void reportListCallback(String id, List<Map<String, String>> params);

    /**
     * All other reports funnel into this hook with a decimal string id. The map values are mostly
     * boxed Integer, Long, Double, Boolean or String. Ids 87, 88, 93 and 102 pass null instead of
     * a map, so implementations must accept null params.
     */
    protected abstract void dispatchCallback(String id, HashMap<String, Object> params);

    /**
     * This class never calls these abstract members itself; their behaviour comes entirely from
     * the subclass picked by getInstance.
     */
    public abstract void reportPlatSucceed(String orderId, String json);

    public abstract void reportPayFailed(String orderId, int errorCode, String errorMsg);

    public abstract void reportAfterComment();

    public abstract void reportNewOrderStarted(String orderId);

    public abstract void reportVideoFailed(int videoFlag);

    public abstract int changeUserGold(int number);

    public abstract int getTotalUserGold();

    public abstract boolean isInstallVersion();

    public abstract int getGameId();

    public abstract int launchMiniGame(int code, String msg);


    /**
     * Prefixes each message with the current appType, so lines logged before getInstance first
     * runs show "Undefined".
     */
    protected void logCallback(String value) {
        AppLogger.debug(logTag, appType + " " + value);
    }

    /**
     * Id "1". Ints are autoboxed to Integer in the raw map. The size arguments given to HashMap
     * throughout are only starting capacities, so a map grows past them without error.
     */
    public void reportServerLoginResult(int type, String serverCode) {
        logCallback("serverLoginResultCallBack(1)---type:" + type + " serverCode:" + serverCode);
        HashMap params = new HashMap(4);
        params.put("type", type);
        params.put("serverCode", serverCode);
        dispatchCallback("1", params);
    }

    /**
     * Id "2"; the message argument is sent under the key serverCode, not under message.
     */
    public void reportServerNoUiLogin(String result, String message) {
        logCallback("serverNoUiLoginCallBack(2) -- state:" + result + " serverCode:" + message);
        HashMap params = new HashMap(4);
        params.put("state", result);
        params.put("serverCode", message);
        dispatchCallback("2", params);
    }

    /**
     * Id "11". Only a code of exactly -1 is rewritten: under a U3D app type -1 stays -1, otherwise
     * it becomes 0. Codes such as 0, 1 or -2 pass through unchanged in both cases.
     */
    public void reportLoginResult(int result, String userInfo) {
        logCallback("loginCallback(11) 游戏登入回调, code:" + result + ",userInfo:" + userInfo);
        HashMap params = new HashMap(4);
        // Non-Unity apps report a -1 login code as 0
        if (AppType.U3D_GAME_APP.name.equals(appType) || result != -1) {
            params.put("code", result);
        } else {
            params.put("code", 0);
        }
        // userInfo is added after the branch, so it is sent the same way whatever the code turned
        // out to be.
        params.put("userInfo", userInfo);
        dispatchCallback("11", params);
    }

    /**
     * Id "12"; same code and userInfo shape as id 11, but the code is never rewritten.
     */
    public void reportAppServerLogin(int code, String userInfo) {
        logCallback("loginAppServerCallback(12), code:" + code + ",userInfo:" + userInfo);
        HashMap params = new HashMap(4);
        params.put("code", code);
        params.put("userInfo", userInfo);
        dispatchCallback("12", params);
    }

    /**
     * Id "13"; the userInfo argument is stored under the key literally named key.
     */
    public void reportUserDataUpload(int code, String userInfo) {
        logCallback("loginUploadUserDataCallback(13), code:" + code + ",key:" + userInfo);
        HashMap params = new HashMap(4);
        params.put("code", code);
        params.put("key", userInfo);
        dispatchCallback("13", params);
    }

    /**
     * Id "14": path goes under key and userInfo under info. Compare id 52, which adds a userId
     * entry.
     */
    public void reportUserDataLoginResult(int result, String path, String userInfo) {
        logCallback("loginGetUserDataCallback(14), code:" + result + ",key:" + path + ",info:" + userInfo);
        HashMap params = new HashMap(4);
        params.put("code", result);
        params.put("key", path);
        params.put("info", userInfo);
        dispatchCallback("14", params);
    }

    /**
     * Id "17", carrying a single userInfo entry.
     */
    public void reportUserInfoLogin(String userInfo) {
        logCallback("loginGetUserInfoCallback(17)---userInfo:" + userInfo);
        HashMap params = new HashMap(2);
        params.put("userInfo", userInfo);
        dispatchCallback("17", params);
    }

    /**
     * Id "20"; despite the deprecation mark it still dispatches normally, sending residue under
     * result.
     */
    @Deprecated
    public void reportNeedCertification(int residue) {
        logCallback("needCertificationCallback(20)---result:" + residue);
        HashMap params = new HashMap(2);
        params.put("result", residue);
        dispatchCallback("20", params);
    }

    /**
     * Id "21". Ids 20, 21 and 22 all use the single key result, so the receiver can tell them
     * apart only by id.
     */
    public void reportCertificationResult(int result) {
        logCallback("certificationCallback(21)---result:" + result);
        HashMap params = new HashMap(2);
        params.put("result", result);
        dispatchCallback("21", params);
    }

    public void reportCertificationChecked(int status) {
        logCallback("checkCertificationedCallback(22)---result:" + status);
        HashMap params = new HashMap(2);
        params.put("result", status);
        dispatchCallback("22", params);
    }

    /**
     * Id "15": statue goes to code, action to status and message to result. Id 16 uses the same
     * three keys.
     */
    public void reportCancelAccountStatus(int statue, int action, String message) {
        logCallback("getCancelAccountStatusCallback(15)---code:" + statue + ",status:" + action + ",result:" + message);
        HashMap params = new HashMap(4);
        params.put("code", statue);
        params.put("status", action);
        params.put("result", message);
        dispatchCallback("15", params);
    }

    /**
     * Id "16", with the same key layout as id 15, filled from reason, type and result.
     */
    public void reportCancelAccount(int reason, int type, String result) {
        logCallback("cancelAccountCallback(16)---code:" + reason + ",status:" + type + ",result:" + result);
        HashMap params = new HashMap(4);
        params.put("code", reason);
        params.put("status", type);
        params.put("result", result);
        dispatchCallback("16", params);
    }

    /**
     * Id "29". The key strings match the parameter names pProductID and iStatue exactly, so
     * renaming the parameters must not change the strings.
     */
    public void reportSubscriptionResult(String pProductID, int iStatue, String expiresDate) {
        logCallback("getSubscriptionResultCallBack(29), pProductID:" + pProductID + ",iStatue:" + iStatue + ",expiresDate:" + expiresDate);
        HashMap params = new HashMap(4);
        params.put("pProductID", pProductID);
        params.put("iStatue", iStatue);
        params.put("expiresDate", expiresDate);
        dispatchCallback("29", params);
    }

    /**
     * Id "27". List reports build no map and pass the caller's list straight to
     * reportListCallback.
     */
    public void reportFailedOrders(List<Map<String, String>> params) {
        logCallback("getFailedOrdersByPlatCallback(27)");
        reportListCallback("27", params);
    }

    /**
     * Id "28", taking the same path as id 27.
     */
    public void reportFixOrders(List<Map<String, String>> params) {
        logCallback("getFixOrdersByPlatCallback(28)");
        reportListCallback("28", params);
    }

    /**
     * Id "26". Ids 31 and 30 below follow the same list path.
     */
    public void reportRestoreStaticStart(List<Map<String, String>> params) {
        logCallback("startRestoreStaticCallback(26)");
        reportListCallback("26", params);
    }

    public void reportGivenGiftList(List<Map<String, String>> params) {
        logCallback("getQryGivenGiftCallback(31)");
        reportListCallback("31", params);
    }

    public void reportRefundProducts(List<Map<String, String>> params) {
        logCallback("getRefundProductCallback(30)");
        reportListCallback("30", params);
    }

    /**
     * The map keys are "ordrID" and "ordrStatus", even though the log text spells the second one
     * "orderStatus". finishDate is boxed as a Long.
     */
    public void reportPlatPayResult(String orderId, String orderStatus, String message, String platOrderId, long finishDate, String receipt) {
        logCallback("trackPlatPayResultToServer(33)---ordrID:" + orderId + ",orderStatus:" + orderStatus + ",resMsg:" + message + ",platOrderID:" + platOrderId + ",finishDate:" + finishDate + ",receipt:" + receipt);
        HashMap params = new HashMap(8);
        params.put("ordrID", orderId);
        params.put("ordrStatus", orderStatus);
        params.put("resMsg", message);
        params.put("platOrderID", platOrderId);
        params.put("finishDate", finishDate);
        params.put("receipt", receipt);
        dispatchCallback("33", params);
    }

    /**
     * Ids 34, 35, 36 and 37 all send the same code and result pair, so only the id distinguishes
     * the rank query, add-data, user-rank-list and rank-list answers.
     */
    public void reportRankQuery(int code, String result) {
        logCallback("ranklistQueryRankCallback(34), code:" + code + ",result:" + result);
        HashMap params = new HashMap(4);
        params.put("code", code);
        params.put("result", result);
        dispatchCallback("34", params);
    }

    public void reportRankList(int code, String result) {
        logCallback("ranklistQueryRankListCallback(37), code:" + code + ",result:" + result);
        HashMap params = new HashMap(4);
        params.put("code", code);
        params.put("result", result);
        dispatchCallback("37", params);
    }

    public void reportRankAddData(int code, String result) {
        logCallback("ranklistAddRankDataCallback(35), code:" + code + ",result:" + result);
        HashMap params = new HashMap(4);
        params.put("code", code);
        params.put("result", result);
        dispatchCallback("35", params);
    }

    public void reportRankUserRankList(int code, String result) {
        logCallback("ranklistQueryUserRankListCallback(36), code:" + code + ",result:" + result);
        HashMap params = new HashMap(4);
        params.put("code", code);
        params.put("result", result);
        dispatchCallback("36", params);
    }

    /**
     * Id "38", with the same code and userInfo shape as id 12.
     */
    public void reportGameServiceUserInfo(int code, String userInfo) {
        logCallback("gameServiceGetUserInfoCallback(38)---code:" + code + ",userInfo:" + userInfo);
        HashMap params = new HashMap(4);
        params.put("code", code);
        params.put("userInfo", userInfo);
        dispatchCallback("38", params);
    }

    /**
     * Id "55": url is sent under code and introduction under msg, the same key pair that ids 56 to
     * 58 use.
     */
    public void reportRedeemAllInfo(String url, String introduction) {
        logCallback("redeemGetAllInfoCallback(55)---code:" + url + ",msg:" + introduction);
        HashMap params = new HashMap(4);
        params.put("code", url);
        params.put("msg", introduction);
        dispatchCallback("55", params);
    }

    public void reportRedeemCode(String url, String introduction) {
        logCallback("redeemGetCodeCallback(56)---code:" + url + ",msg:" + introduction);
        HashMap params = new HashMap(4);
        params.put("code", url);
        params.put("msg", introduction);
        dispatchCallback("56", params);
    }

    /**
     * Id "57". Here code is a String, not a boxed Integer, as it also is for ids 53 to 58 and 62,
     * so the receiver must not assume code is always numeric.
     */
    public void reportRedeemVerifyCode(String result, String message) {
        logCallback("redeemVerifyCodeCallback(57)---code:" + result + ",msg:" + message);
        HashMap params = new HashMap(4);
        params.put("code", result);
        params.put("msg", message);
        dispatchCallback("57", params);
    }

    public void reportRedeemOffCode(String result, String message) {
        logCallback("redeemOffCodeCallback(58)---code:" + result + ",msg:" + message);
        HashMap params = new HashMap(4);
        params.put("code", result);
        params.put("msg", message);
        dispatchCallback("58", params);
    }

    /**
     * Id "40"; the result is sent under the key status.
     */
    public void reportCopyToGalleryResult(int result) {
        logCallback("copy2SystemDCIMCallback(40)---status:" + result);
        HashMap params = new HashMap(2);
        params.put("status", result);
        dispatchCallback("40", params);
    }

    /**
     * Id "70", carrying a single Integer result.
     */
    public void reportGameOverBigAds(int result) {
        logCallback("requestGameOverBigAdsCallback(70),result:" + result);
        HashMap params = new HashMap(2);
        params.put("result", result);
        dispatchCallback("70", params);
    }

    /**
     * Id "39". The log text has no separator before result, so a line reads, for example,
     * "type:1result:0".
     */
    public void reportGalleryResult(int type, int result) {
        logCallback("图片相册和拍照获取成功的回调(39), type:" + type + "result:" + result);
        HashMap params = new HashMap(4);
        params.put("type", type);
        params.put("result", result);
        dispatchCallback("39", params);
    }

    /**
     * Id "49". Cloud archive reports use code, msg and key; pull (50) adds value, and delete (51)
     * sends dataKeys under keys. None of the three logs its arguments, only the callback name.
     */
    public void reportCloudArchiveUpload(int result, String msg, String dataKey) {
        logCallback("uploadCloudArchiveCallback(49)");
        HashMap params = new HashMap(4);
        params.put("code", result);
        params.put("msg", msg);
        params.put("key", dataKey);
        dispatchCallback("49", params);
    }

    /**
     * Four entries fit a four-capacity map because HashMap resizes on demand.
     */
    public void reportCloudArchivePull(int result, String msg, String dataKey, String dataValue) {
        logCallback("pullCloudArchiveCallback(50)");
        HashMap params = new HashMap(4);
        params.put("code", result);
        params.put("msg", msg);
        params.put("key", dataKey);
        params.put("value", dataValue);
        dispatchCallback("50", params);
    }

    public void reportCloudArchiveDelete(int result, String msg, String dataKeys) {
        logCallback("deleteCloudArchiveCallback(51)");
        HashMap params = new HashMap(4);
        params.put("code", result);
        params.put("msg", msg);
        params.put("keys", dataKeys);
        dispatchCallback("51", params);
    }

    /**
     * Id "52"; extends id 14's layout with userId and puts message under info.
     */
    public void reportUserDataLoginWithId(int result, String userId, String path, String message) {
        logCallback("loginGetUserDataCallback(52), code:" + result + ",userId:" + userId + ",key:" + path + ",info:" + message);
        HashMap params = new HashMap(8);
        params.put("code", result);
        params.put("userId", userId);
        params.put("key", path);
        params.put("info", message);
        dispatchCallback("52", params);
    }

    /**
     * Ids 53 and 54 send a String code and msg, like the redeem reports.
     */
    public void reportExchangeCodeVerify(String result, String message) {
        logCallback("exchangeCodeVerifyCallback(53)---code:" + result + ",msg:" + message);
        HashMap params = new HashMap(4);
        params.put("code", result);
        params.put("msg", message);
        dispatchCallback("53", params);
    }

    public void reportExchangeCodeConfirm(String result, String message) {
        logCallback("exchangeCodeConfirmCallback(54)---code:" + result + ",msg:" + message);
        HashMap params = new HashMap(4);
        params.put("code", result);
        params.put("msg", message);
        dispatchCallback("54", params);
    }

    /**
     * Id "60", with a String result.
     */
    public void reportThirdSensitiveInfo(String result) {
        logCallback("checkThirdSensitiveInfoCallback(60)---result:" + result);
        HashMap params = new HashMap(2);
        params.put("result", result);
        dispatchCallback("60", params);
    }

    /**
     * Id "61", with a String result.
     */
    public void reportIsoCountryCode(String result) {
        logCallback("OnlineIsoCountryCodeCallback(61)---result:" + result);
        HashMap params = new HashMap(2);
        params.put("result", result);
        dispatchCallback("61", params);
    }

    /**
     * Id "62"; code is a String here as well.
     */
    public void reportLocationByIp(String result, String message) {
        logCallback("locationByIpCallback(62)---code:" + result + ",msg:" + message);
        HashMap params = new HashMap(4);
        params.put("code", result);
        params.put("msg", message);
        dispatchCallback("62", params);
    }

    /**
     * Id "63": latitude and longitude are boxed as Double, and subCityCode is sent under
     * subLocality.
     */
    public void reportLocation(int result, String countryCode, String stateCode, String cityCode, String subCityCode, double latitude, double longitude) {
        logCallback("locationCallback(63), code:" + result + ",country:" + countryCode + ",state:" + stateCode + ",city:" + cityCode + ",subLocality:" + subCityCode + ",lat:" + latitude + ",lng:" + longitude);
        HashMap params = new HashMap(16);
        params.put("code", result);
        params.put("country", countryCode);
        params.put("state", stateCode);
        params.put("city", cityCode);
        params.put("subLocality", subCityCode);
        params.put("lat", latitude);
        params.put("lng", longitude);
        dispatchCallback("63", params);
    }

    /**
     * Id "65" sends an empty map rather than null, unlike ids 87, 88, 93 and 102.
     */
    public void reportInterstitialClosed() {
        logCallback("插屏广告关闭回调 showInterstitialCloseCallback(65)");
        HashMap params = new HashMap(2);
        dispatchCallback("65", params);
    }

    /**
     * Id "64". actionTime is stamped here with System.currentTimeMillis at dispatch, whereas
     * reportVideoPlayedWithTime takes its time from the caller.
     */
    public void reportInterstitialResult(int result) {
        logCallback("插屏广告展示回调 showInterstitialResultCallback(64)---result:" + result);
        HashMap params = new HashMap(4);
        params.put("result", result);
        params.put("actionTime", System.currentTimeMillis());
        dispatchCallback("64", params);
    }

    /**
     * Delegates with the given value in the videoFlag slot and 0 in the result slot. For example,
     * (2, 500) sends videoFlag 2, result 0 and actionTime 500 under id 67.
     */
    public void reportVideoPlayedAt(int result, long time) {
        reportVideoPlayedWithTime(result, 0, time);
    }

    /**
     * Id "67"; time is boxed as Long under actionTime.
     */
    public void reportVideoPlayedWithTime(int videoFlag, int result, long time) {
        logCallback("视频播放回调(67), videoFlag:" + videoFlag + ",result:" + result);
        HashMap params = new HashMap(4);
        params.put("videoFlag", videoFlag);
        params.put("result", result);
        params.put("actionTime", time);
        dispatchCallback("67", params);
    }

    /**
     * Also id 67, but without an actionTime key, so the receiver must handle both the two-key and
     * the three-key payload for this id.
     */
    public void reportVideoPlayed(int videoFlag, int result) {
        logCallback("视频播放回调(67), videoFlag:" + videoFlag + ",result:" + result);
        HashMap params = new HashMap(2);
        params.put("videoFlag", videoFlag);
        params.put("result", result);
        dispatchCallback("67", params);
    }

    /**
     * Id "66", carrying a single Integer status.
     */
    public void reportRewardButtonStatus(int status) {
        logCallback("设置激励视频按钮状态(66), status:" + status);
        HashMap params = new HashMap(2);
        params.put("status", status);
        dispatchCallback("66", params);
    }

    /**
     * Id "71"; the ad type is sent under adzType.
     */
    public void reportAdsClick(int type) {
        logCallback("onAdsClick(71)---adzType: " + type);
        HashMap params = new HashMap(2);
        params.put("adzType", type);
        dispatchCallback("71", params);
    }

    /**
     * Id "69"; ecpm is boxed as Double.
     */
    public void reportAdEcpm(int type, double ecpm) {
        logCallback("adECPMCallBack(69), adzType:" + type + " ecpm:" + ecpm);
        HashMap params = new HashMap(4);
        params.put("adzType", type);
        params.put("ecpm", ecpm);
        dispatchCallback("69", params);
    }

    /**
     * Id "68"; the dispatched map holds adzCode and revenue boxed as Double.
     */
    public void reportAdValue(String adzCode, double revenue, HashMap<String, Object> params) {
        logCallback("adValueCallBack(68), adzCode:" + adzCode + " revenue:" + revenue + " gameParam:" + params);
        HashMap values = new HashMap(4);
        values.put("adzCode", adzCode);
        values.put("revenue", revenue);
        dispatchCallback("68", values);
    }

    /**
     * Id "72". The caller's map object itself is passed on, so the caller and the receiver share
     * one map.
     */
    public void reportGameAdsConfig(HashMap<String, Object> adsConfig) {
        logCallback(" setGameAdsConfig(72) gameAdsConfig " + adsConfig);
        dispatchCallback("72", adsConfig);
    }

    /**
     * Id "88" with null params; ids 87, 93 and 102 also send null.
     */
    public void reportAppEnterBackground() {
        logCallback("onAppEnterBackground(88)");
        dispatchCallback("88", null);
    }

    public void reportAppEnterForeground() {
        logCallback("onAppEnterForeground(87)");
        dispatchCallback("87", null);
    }

    /**
     * Id "86"; width and height are boxed as Integer.
     */
    public void reportScreenSizeChanged(int width, int height) {
        logCallback("notifyScreenSizeChanged(86)");
        HashMap params = new HashMap(4);
        params.put("width", width);
        params.put("height", height);
        dispatchCallback("86", params);
    }

    /**
     * Id "84"; the share type is sent under platType.
     */
    public void reportAfterShare(int type) {
        logCallback("afterShareApp(84)，platType：" + type);
        HashMap params = new HashMap(2);
        params.put("platType", type);
        dispatchCallback("84", params);
    }

    /**
     * Ids 42 and 43 each send a single path entry, so only the id separates the QR-code path from
     * the gallery path.
     */
    public void reportQrCodeResult(String path) {
        logCallback("获取二维码的回调(42), path:" + path);
        HashMap params = new HashMap(2);
        params.put("path", path);
        dispatchCallback("42", params);
    }

    public void reportGalleryPath(String path) {
        logCallback("图片相册和拍照获取成功的回调(43), path:" + path);
        HashMap params = new HashMap(2);
        params.put("path", path);
        dispatchCallback("43", params);
    }

    /**
     * Id "44"; permission is boxed as Boolean.
     */
    public void reportGalleryPermissionResult(boolean permission) {
        logCallback("图片相册和拍照获取成功的回调(44), permission:" + permission);
        HashMap params = new HashMap(2);
        params.put("permission", permission);
        dispatchCallback("44", params);
    }

    /**
     * Id "81"; only the callback name is logged, not the path.
     */
    public void reportServerFileSelector(String path) {
        logCallback("serverFileSelectorCallBack(81)");
        HashMap params = new HashMap(2);
        params.put("path", path);
        dispatchCallback("81", params);
    }

    /**
     * Id "83", carrying a single Integer code.
     */
    public void reportOnlineParamLoadState(int code) {
        logCallback("onlineParamLoadStateCallBack(83)，code：" + code);
        HashMap params = new HashMap(2);
        params.put("code", code);
        dispatchCallback("83", params);
    }

    /**
     * Id "91", with a Boolean result.
     */
    public void reportEeaLocationResult(boolean result) {
        logCallback("isRequestLocationInEeaOrUnknownCallback(91)，result：" + result);
        HashMap params = new HashMap(2);
        params.put("result", result);
        dispatchCallback("91", params);
    }

    /**
     * Id "102" with null params.
     */
    public void reportBackKey() {
        logCallback("backKeyBoard(102)");
        dispatchCallback("102", null);
    }

    /**
     * Id "90": sourcePath goes under info and destinationPath under mark, and only the destination
     * appears in the log.
     */
    public void reportUnzipResult(int result, String sourcePath, String destinationPath) {
        logCallback("unZipPathToPathCallback(90), mark: " + destinationPath);
        HashMap params = new HashMap(4);
        params.put("code", result);
        params.put("info", sourcePath);
        params.put("mark", destinationPath);
        dispatchCallback("90", params);
    }

    /**
     * Id "78". All three asset reports (76, 77, 78) send the pack name under moduleName.
     */
    public void reportAssetDownloadFailed(String assetPackName, int errorCode) {
        logCallback("downloadGoogleAssetFailCallBack(78)");
        HashMap params = new HashMap();
        params.put("moduleName", assetPackName);
        params.put("errorCode", errorCode);
        dispatchCallback("78", params);
    }

    /**
     * Id "76". Both byte counts are boxed as Long and sent raw, so any percentage is left to the
     * receiver. For example, 200 of 800 bytes arrives as totalSize 800 and downloadSize 200.
     */
    public void reportAssetDownloadProgress(String assetPackName, long totalBytes, long downloadBytes) {
        logCallback("downloadGoogleAssetScheduleCallBack(76)");
        HashMap params = new HashMap(4);
        params.put("moduleName", assetPackName);
        params.put("totalSize", totalBytes);
        params.put("downloadSize", downloadBytes);
        dispatchCallback("76", params);
    }

    /**
     * Id "77"; the destination path is sent under assetPath.
     */
    public void reportAssetDownloadSuccess(String assetPackName, String destinationPath) {
        logCallback("downloadGoogleAssetSuccessCallBack(77)");
        HashMap params = new HashMap(4);
        params.put("moduleName", assetPackName);
        params.put("assetPath", destinationPath);
        dispatchCallback("77", params);
    }


    /**
     * Id "95", with a Boolean result.
     */
    public void reportWallpaperResult(boolean result) {
        logCallback("setWallpaperForResult(95)---result:" + result);
        HashMap params = new HashMap(2);
        params.put("result", result);
        dispatchCallback("95", params);
    }

    /**
     * Id "92"; the path argument is sent under the key tag.
     */
    public void reportFeedbackOver(String path) {
        logCallback("feedbackOverCallback(92) tag:" + path);
        HashMap params = new HashMap(2);
        params.put("tag", path);
        dispatchCallback("92", params);
    }

    public void reportGameLogUploaded() {
        logCallback("gameLogUploadSusCallback(93)");
        dispatchCallback("93", null);
    }

    /**
     * Ids 97 and 98 identify the ad by adsCode, and 98 adds the reward as an Integer.
     */
    public void reportCloseOfferWallAdsPage(String adsCode) {
        logCallback("closedOfferWallAdsPageCallback(97)---adsCode:" + adsCode);
        HashMap params = new HashMap(2);
        params.put("adsCode", adsCode);
        dispatchCallback("97", params);
    }

    public void reportOfferWallReward(String adsCode, int reward) {
        logCallback("offerWallAdsRewardCallback(98)---adsCode:" + adsCode+",reward:"+reward);
        HashMap params = new HashMap(4);
        params.put("adsCode", adsCode);
        params.put("reward", reward);
        dispatchCallback("98", params);
    }

    /**
     * Watch-link reports use ids 107 to 114. Connection states go under state, and send and cancel
     * results go under code.
     */
    public void reportWatchMessageConnectState(int status) {
        logCallback("receiveMessageConnectStateCallBack(110)");
        HashMap params = new HashMap(2);
        params.put("state", status);
        dispatchCallback("110", params);
    }

    /**
     * Id "109"; sourcePath is sent under filePath.
     */
    public void reportFileFromWatch(String sourcePath) {
        logCallback("receiveFileFromWatchCallBack(109)");
        HashMap params = new HashMap(2);
        params.put("filePath", sourcePath);
        dispatchCallback("109", params);
    }

    /**
     * Id "108"; the message is sent under msg.
     */
    public void reportMessageFromWatch(String message) {
        logCallback("receiveMessageFromWatchCallBack(108)");
        HashMap params = new HashMap(2);
        params.put("msg", message);
        dispatchCallback("108", params);
    }

    public void reportWatchConnectInit(int status) {
        logCallback("initWatchConnect(107)");
        HashMap params = new HashMap(2);
        params.put("state", status);
        dispatchCallback("107", params);
    }

    public void reportMessageToWatchSent(int code) {
        logCallback("sendMessageToWatchSendResultCallBack(111)");
        HashMap params = new HashMap(2);
        params.put("code", code);
        dispatchCallback("111", params);
    }

    public void reportSendFileToWatch(int code) {
        logCallback("sendFileToWatchSendResultCallBack(112)");
        HashMap params = new HashMap(2);
        params.put("code", code);
        dispatchCallback("112", params);
    }

    /**
     * Id "113"; progress is boxed as Long and sent as given, with no scaling here.
     */
    public void reportSendFileProgress(long progress) {
        logCallback("querySendFileToWatchProgress(113)");
        HashMap params = new HashMap(2);
        params.put("progress", progress);
        dispatchCallback("113", params);
    }

    public void reportCancelFileToWatch(int code) {
        logCallback("cancelFileToWatchCancelResultCallBack(114)");
        HashMap params = new HashMap(2);
        params.put("code", code);
        dispatchCallback("114", params);
    }

    public void reportRecordAudioPermission(boolean result) {
        logCallback("requestRecordAudioPermissionCallback(119), success:" + result);
        HashMap params = new HashMap(2);
        params.put("result", result);
        dispatchCallback("119", params);
    }

    /**
     * Id "106". code is always the constant 1, so only value carries the caller's result.
     */
    public void reportUattResult(String result) {
        logCallback("uattCallBack(106)");
        HashMap params = new HashMap(4);
        params.put("code", 1);
        params.put("value", result);
        dispatchCallback("106", params);
    }

    /**
     * Id "118"; here the key is spelled message in full, not msg.
     */
    public void reportGameServiceSignIn(int code, String message) {
        logCallback("gameServiceSignInCallback(118)---code:" + code + "---message:" + message);
        HashMap params = new HashMap();
        params.put("code", code);
        params.put("message", message);
        dispatchCallback("118", params);
    }

    /**
     * Id "117"; orderID and errorMsg are both sent as given, and neither appears in the log.
     */
    public void reportExternalPurchaseResult(String orderID,String errorMsg) {
        logCallback("onExternalPurchaseSuccessCallBack(117)");
        HashMap params = new HashMap(2);
        params.put("orderID", orderID);
        params.put("errorMsg", errorMsg);
        dispatchCallback("117", params);
    }

    /**
     * Id "126": type is sent under state and isMust under showCloseBtn, both as Integer.
     */
    public void reportUpgradeState(int type, int isMust) {
        logCallback("upgradeStateCallback(126), state:" + type + " showCloseBtn:" + isMust);
        HashMap params = new HashMap(2);
        params.put("state", type);
        params.put("showCloseBtn", isMust);
        dispatchCallback("126", params);
    }

    /**
     * Id "96": action is sent under requestType, with code and msg alongside.
     */
    public void reportGdprInApp(int action, int code, String message) {
        logCallback("showGDPRInAppCallback(96)---requestType:" + action+",code:"+code+",msg:"+message);
        HashMap params = new HashMap(4);
        params.put("requestType", action);
        params.put("code", code);
        params.put("msg", message);
        dispatchCallback("96", params);
    }

}

/*
 * Works out which distribution channel this app install belongs to, starting from manifest
 * metadata, and keeps the result in SharedPreferences. getChannel reads a channel string that is
 * either a single name, a "|"-separated list, or a list with ":weight" ratios. It picks one entry
 * (at random or by weight), may add a region suffix and an ad AB-test suffix, and saves the name,
 * index and ad flag through saveChannel so later calls reuse them. init must run before the
 * methods that read preferences through the stored context; in test mode it also lets marker files
 * on external storage force a channel and region. The getStored* methods put an in-memory cache
 * over a preference value and compute that value on first use.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.common.common.AppType;
import com.common.common.AppVersionUtils;
import com.common.common.Channel;
import com.common.common.ChannelConfig;
import com.common.common.ConstantReader;
import com.common.common.UserAppHelper;
import cipher.CipherKeyProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Process-wide singleton obtained through getInstance; all channel state lives in its instance
 * fields, apart from the static key names.
 */
public class ChannelUtil {

    private static final Pattern pattern = Pattern.compile(
            "");
    private static final String pendingKeyZero = CipherKeyProvider.decrypt(new byte[]{}, new byte[]{});

    //渠道配置key
    private static String channelGroupKey = "CHANNEL_GROUP";
    /**
     * The key names are static and not final so the constructor can replace them for SDK builds;
     * until the first getInstance call they hold the values assigned here.
     */
    private static String umengChannelKey = "UMENG_CHANNEL";
    private static String appChannelKey = CipherKeyProvider.decrypt(new byte[]{}, new byte[]{});
    private static String umengChannelIdKey = "UMENG_CHANNEL_ID";
    private static String umengChannelAdIdKey = "UMENG_CHANNEL_AD_ID";
    private static final String pendingKeyOne = CipherKeyProvider.decrypt(new byte[]{}
            , new byte[]{});
    private static final String pendingKeyTwo = CipherKeyProvider.decrypt(new byte[]{}
            , new byte[]{});
    private static final String pendingKeyThree = CipherKeyProvider.decrypt(new byte[]{}
            , new byte[]{});


    /**
     * Lazily read metadata caches: an empty or null value means "not read yet", so the metadata is
     * read again on the next call.
     */
    private String appChannelCache = "";
    @Nullable
    private String umengChannelCache = "";
    private String publishLocalCache = "";
    private Context context;

    /**
     * Result of getFriendChannel, cached only once it is non-empty.
     */
    private String friendChannel = "";

    /**
     * Channel id and group id as strings; they stay null until getStoredChannelId,
     * getStoredChannelGroupId or cacheChannelIds fills them.
     */
    private String channelGroupId;
    private String channelId;

    /**
     * Null means not resolved yet. Once getChannel sets channelName, even to "", later calls
     * return it without resolving again.
     */
    private String channelGroup;
    private String channelName;
    /**
     * Test-mode override set by loadChannelFromFile; -1 means no override, otherwise getChannelId
     * returns it before reading preferences.
     */
    private int channelIndex = -1;
    /**
     * Test-mode overrides for the region and the channel name; they are checked first by
     * getLocalRegion and getChannel.
     */
    private String localRegion;
    private String fileChannel;

    /**
     * Caches for the getStored* methods; null means the preference has not been read yet.
     */
    private String localeCache;
    private String channelGroupCache;
    private String firstChannelCache;
    /**
     * volatile so a thread that sees a non-null instance also sees it fully constructed in the
     * double-checked getInstance.
     */
    private volatile static ChannelUtil instance;

    /**
     * Runs once per process. Because the keys are static, an SDK app type changes the metadata and
     * preference keys used by every later call.
     */
    private ChannelUtil() {
        if (AppType.SDK.equals(UserAppHelper.getAppName())) {
            umengChannelKey = CipherKeyProvider.decrypt(new byte[]{}
                    , new byte[]{});
            appChannelKey = CipherKeyProvider.decrypt(new byte[]{}
                    , new byte[]{});
            umengChannelIdKey = CipherKeyProvider.decrypt(new byte[]{}
                    , new byte[]{});
            umengChannelAdIdKey = CipherKeyProvider.decrypt(new byte[]{}
                    , new byte[]{});
        }
    }

    /**
     * The context kept here is used for every preference read and write and for the error toast in
     * getChannel, so call this before those methods.
     */
    public void init(Context context) {
        this.context = context;
        loadChannelFromFile(context);
    }

    //加载指定渠道包
    private void loadChannelFromFile(Context context) {
        if (!AppLogger.isTestMode()) {
            return;
        }
        String channel = getUmengChannel();
        String testFilePrefix = AppLogger.testFilePath;
        // Without a configured test path, the prefix is built from external storage, an APP_TOOLS
        // folder and the resolved app name.
        if (TextUtils.isEmpty(testFilePrefix)) {
            String appName = ChannelConfig.defaultAppType.name;
            String finalAppName = ScreenUtils.resolveAppName(appName, context);
            testFilePrefix = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                    "APP_TOOLS" + File.separator + finalAppName + "_CommonTestModel";
        }
        if (!TextUtils.isEmpty(channel) && channel.contains("|")) {
            String[] channels = channel.split("\\|");
            for (int i = 0; i < channels.length; i++) {
                final String ch = channels[i].split(":")[0];
                File file = new File(testFilePrefix + "_" + ch);
                if (file.exists()) {
                    fileChannel = ch;
                    channelIndex = i;
                    break;
                }
            }
        }
        String localRegion = getPublishLocal();
        // Region entries take the "x:region" form, and the part after ':' names the marker file;
        // the list must contain a comma before any file is checked.
        if (!TextUtils.isEmpty(localRegion) && localRegion.contains(",")) {
            String[] localRegions = localRegion.split(",");
            for (int i = 0; i < localRegions.length; i++) {
                final String ch = localRegions[i].split(":")[1];
                Log.e("COM-ChannelUtil", "init: " + ch);
                File file = new File(testFilePrefix + "_" + ch);
                if (file.exists()) {
                    this.localRegion = ch;
                    break;
                }
            }
        }
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static ChannelUtil getInstance() {
        if (instance == null) {
            synchronized (ChannelUtil.class) {
                if (instance == null) {
                    instance = new ChannelUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 缓存渠道id和渠道组id
     */
    private void cacheChannelIds() {
        int channelId = getInstance().getChannelId();
        int adChannelId = getInstance().getChannelAdId();
        if (adChannelId == -1) {
            getInstance().getChannel();
            channelId = getInstance().getChannelId();
            adChannelId = getInstance().getChannelAdId();
        }
        int channelGroupId = channelId;
        if (channelId == 0 || channelId == -1) {
            if (adChannelId == 1) {
                channelGroupId = 9;
            } else {
                channelGroupId = 0;
            }
        }
        // Fills both in-memory fields so the two getStored* methods need no further reads.
        this.channelGroupId = "" + channelGroupId;
        this.channelId = "" + channelId;
        //将渠道id和渠道组id缓存到本地
        SharedPreferencesUtil.getInstance().setInt(UserAppHelper.getApplication(),
                "", channelGroupId);
        SharedPreferencesUtil.getInstance().setInt(UserAppHelper.getApplication(),
                "", channelId);
    }

    /**
     * Applies only while isAdsABTest is true: "ch1" becomes "ch9" (the last 1 is replaced), and
     * "ch" becomes "ch9".
     */
    private String applyAdAbSuffix(String channel) {
        if (AppVersionUtils.isAdsABTest()) {
            if (channel.endsWith("1")) {
                //把最后一个字段1换成9
                channel = channel.substring(0, channel.length() - 1) + "9";
            } else {
                channel = channel + "9";
            }
        }
        return channel;
    }

    /**
     * 获取友盟渠道号
     *
     * @return
     */
    public String getUmengChannel() {
        if (TextUtils.isEmpty(umengChannelCache)) {
            try {
                ApplicationInfo appInfo = ManifestReader.InfoLoader.getApplicationInfo(UserAppHelper.getApplication());
                umengChannelCache = AdMathUtils.asString(appInfo.metaData.get(umengChannelKey));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return umengChannelCache;
    }

    /**
     * 获取渠道ID
     *
     * @return
     */
    public int getChannelId() {
        if (channelIndex != -1) {
            return channelIndex;
        }
        int channelId = -1;
        try {
            channelId = SharedPreferencesUtil.getInstance().getInt(context, umengChannelIdKey, -1);
        } catch (Exception e) {
            AppLogger.logError("获取渠道ID出错:" + e.getMessage());
            try {
                channelId = AdMathUtils.parseInt(SharedPreferencesUtil.getInstance().getString(context, umengChannelIdKey,
                        "-1"), -1);
            } catch (Exception e1) {
                AppLogger.logError("获取渠道ID出错2:" + e1.getMessage());
            }
        }
        return channelId;
    }

    /**
     * 获取投放地区
     *
     * @return
     */
    public String getPublishLocal() {
        if (TextUtils.isEmpty(publishLocalCache)) {
            try {
                ApplicationInfo appInfo = ManifestReader.InfoLoader.getApplicationInfo(UserAppHelper.getApplication());
                publishLocalCache = AdMathUtils.asString(appInfo.metaData.get("PUBLISH_LOCAL"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return publishLocalCache;
    }

    /**
     * 获取多渠道处理
     *
     * @return 获取渠道名称
     */
    public String getChannel() {
        if (!TextUtils.isEmpty(fileChannel)) {
            return fileChannel;
        }
        if (channelName != null) {
            return channelName;
        }
        //分情况讨论
        //1.多渠道 无配比
        //2.多渠道 有配比
        //3.单渠道
        channelName = SharedPreferencesUtil.getInstance().getString(context, umengChannelKey, "");
        if (!TextUtils.isEmpty(channelName)) {
            return channelName;
        }
        try {
            String channel = getUmengChannel();
            if (TextUtils.isEmpty(channel)) {
                AppLogger.logWarn("COM-ChannelUtil", "");
                channelName = "";
                return channelName;
            }
            // Given the tests before it, the second branch below is taken exactly when there is no
            // "|", and the third when there are both "|" and ":".
            if (channel.contains("|") && !channel.contains(":")) {
                AppLogger.logDebug("COM-ChannelUtil", "多渠道。没有比例" + channel);
                //多渠道。没有比例
                String[] channelDisArray = channel.split("\\|");
                int channelCount = channelDisArray.length;
                // An index from 0 to count-1; only the first entry gets the extra ad-flag coin
                // flip. Any other entry is saved with ad flag -1.
                int randomIndex = ScreenUtils.randomInt(0, channelCount - 1);
                String selectChannel = channelDisArray[randomIndex];
                if (randomIndex == 0) {
                    int index = ScreenUtils.randomInt(0, 1);
                    if (index == 0) {
                        return saveChannel(selectChannel, randomIndex, index);
                    }
                    //广告AB测试时渠道末位改成9
                    selectChannel = applyAdAbSuffix(selectChannel);
                    return saveChannel(selectChannel, randomIndex, index);
                }
                return saveChannel(selectChannel, randomIndex, -1);
            } else if (!channel.contains("|") || !channel.contains(":")) {
                AppLogger.logDebug("COM-ChannelUtil", "只有单一渠道：" + channel);
                //只有单一渠道
                channel = channel.split(":")[0];
                int adChannelIndex = ScreenUtils.randomInt(0, 1);
                if (adChannelIndex == 0) {
                    return saveChannel(channel, -1, adChannelIndex);
                }
                //广告AB测试时渠道末位改成9
                channel = applyAdAbSuffix(channel);
                return saveChannel(channel, -1, adChannelIndex);
            } else if (channel.contains("|") && channel.contains(":")) {
                AppLogger.logDebug("COM-ChannelUtil", "多渠道。有比例：" + channel);
                //多渠道。有比例
                List<ChannelRange> rangeList = new ArrayList<>();
                String[] channelDisArray = channel.split("\\|");
                int index = 0;
                int totalWeight = 0;
                for (String s : channelDisArray) {
                    String channelName = s.split(":")[0];
                    // A ratio that is not a number throws here; the outer catch then logs it, may
                    // toast, and the method returns "".
                    int channelRatio = Integer.parseInt(s.split(":")[1]);
                    totalWeight += channelRatio;
                    rangeList.add(new ChannelRange(index++, channelRatio, channelName));
                }
                // When every weight is zero there is nothing to scale the ranges by. The exception
                // goes to the outer catch, so getChannel returns "".
                if (totalWeight == 0) {
                    throw new IllegalArgumentException("当前渠道配置有误，请检查渠道比例配置是否都为0");
                }
                //计算所有渠道的上下边界
                int itemWeight = 0;
                final double randomValue = Math.random();
                AppLogger.logDebug("COM-ChannelUtil", "渠道随机数：" + randomValue);
                // Each entry covers [lower, upper] as fractions of the total weight. For "a:1|b:3"
                // (total 4), a covers [0, 0.25] and b covers [0.25, 1.0]. A value of exactly 0.25
                // picks a, because the first match returns.
                for (int i = 0; i < rangeList.size(); i++) {
                    ChannelRange channelRange = rangeList.get(i);
                    channelRange.setLowerBound(itemWeight * 1.0 / totalWeight);
                    itemWeight += channelRange.getWeight();
                    channelRange.setUpperBound(itemWeight * 1.0 / totalWeight);
                    // Math.random is below 1.0 and the last upper bound is 1.0, so a match is
                    // always found. The itemWeight > 0 check stops leading zero-weight entries,
                    // whose range is [0, 0], from catching a value of 0.0.
                    if (itemWeight > 0
                            && randomValue >= channelRange.getLowerBound()
                            && randomValue <= channelRange.getUpperBound()) {
                        AppLogger.logDebug("COM-ChannelUtil",
                                "渠道随机数匹配到的区间：" + channelRange.getLowerBound() + "" + channelRange.getUpperBound());
                        int curIndex = channelRange.getIndex();
                        AppLogger.logDebug("COM-ChannelUtil", curIndex + "");
                        String curChannel = channelRange.getName();
                        AppLogger.logDebug("COM-ChannelUtil", "渠道随机数匹配到的渠道：" + curChannel);
                        if (curIndex == 0) {
                            int adIndex = ScreenUtils.randomInt(0, 1);
                            if (adIndex == 0) {
                                return saveChannel(curChannel, curIndex, adIndex);
                            }
                            //广告AB测试时渠道末位改成9
                            curChannel = applyAdAbSuffix(curChannel);
                            return saveChannel(curChannel, curIndex, adIndex);
                        }
                        return saveChannel(curChannel, curIndex, -1);
                    }
                }
            }
        } catch (Exception e) {
            // The toast only appears if init was given an Activity that is not finishing (see
            // ToastUtils.showToastOnUiThread).
            AppLogger.logDebug("COM-ChannelUtil", "渠道读取异常：" + e.getMessage());
            ToastUtils.getInstance().showToastOnUiThread(context, "渠道读取异常:" + e.getMessage(), true);
        }
        // Caches "" so later calls in this process don't try again; nothing is saved, so the next
        // process will.
        channelName = "";
        return channelName;
    }

    /**
     * 保存渠道
     *
     * @param channel       渠道
     * @param channelIndex  渠道索引，没有则-1
     * @param adChannelFlag 广告渠道标志，没有则-1
     * @return 渠道
     */
    public String saveChannel(String channel, int channelIndex, int adChannelFlag) {
        boolean channelEndWithLocal = ConstantReader.getAdsBoolean("channelEndWithLocal", false);
        if (channel.contains("google") || channelEndWithLocal) {
            String localRegion = getLocalRegion();
            channel = channel + "-" + localRegion;
        }
        SharedPreferencesUtil.getInstance().setString(context, umengChannelKey, channel);
        SharedPreferencesUtil.getInstance().setInt(context, umengChannelIdKey, channelIndex);
        SharedPreferencesUtil.getInstance().setInt(context, umengChannelAdIdKey, adChannelFlag);
        AppLogger.logDebug("COM-ChannelUtil",
                "渠道,channel=" + channel + ", channel id = " + channelIndex + "" + adChannelFlag);
        this.channelName = channel;
        return channel;
    }

    /**
     * Checks the preference first, then metadata. A non-empty metadata value is saved to the
     * preference; an empty result is not cached, so the next call looks again.
     */
    public String getAppChannel() {
        String channel = SharedPreferencesUtil.getInstance().getString(context, appChannelKey, "");
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        try {
            channel = getAppChannelMeta();
            AppLogger.logDebug("COM-ChannelUtil", "getAppChannel2---channel2:" + channel);
            if (!TextUtils.isEmpty(channel)) {
                SharedPreferencesUtil.getInstance().setString(context, appChannelKey, channel);
                return channel;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLogger.logDebug("COM-ChannelUtil",
                CipherKeyProvider.decrypt(new byte[]{}
                        , new byte[]{}));
        return "";
    }

    /**
     * 获取app渠道号
     *
     * @return
     */
    public String getAppChannelMeta() {
        if (TextUtils.isEmpty(appChannelCache)) {
            try {
                ApplicationInfo appInfo = ManifestReader.InfoLoader.getApplicationInfo(UserAppHelper.getApplication());
                appChannelCache = AdMathUtils.asString(appInfo.metaData.get(appChannelKey));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return appChannelCache;
    }

    /**
     * Checks the memory cache, then the preference (a null default marks it absent), then computes
     * getFirstChannel and saves it. An empty result is saved too, so it is reused from then on
     * rather than computed again.
     */
    public String getStoredFirstChannel() {
        if (firstChannelCache == null) {
            String firstChannel = SharedPreferencesUtil.getInstance().getString(UserAppHelper.getApplication(),
                    "", null);
            if (firstChannel == null) {
                firstChannel = ChannelUtil.getInstance().getFirstChannel();
                SharedPreferencesUtil.getInstance().setString(UserAppHelper.getApplication(),
                        "", firstChannel);
            }
            firstChannelCache = firstChannel;
        }
        return firstChannelCache;
    }

    /**
     * 获取渠道组，没有配置则返回空串
     *
     * @return
     */
    public String getChannelGroup() {
        if (channelGroup == null) {
            try {
                ApplicationInfo appInfo = ManifestReader.InfoLoader.getApplicationInfo(UserAppHelper.getApplication());
                channelGroup = AdMathUtils.asString(appInfo.metaData.get(channelGroupKey));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (channelGroup == null) {
                channelGroup = "";
            }
        }
        return channelGroup;
    }

    /**
     * Takes the first "|" entry and removes its ":weight" part, so "a:3|b:1" gives "a". Nothing is
     * cached; an empty or missing metadata value gives "".
     */
    public String getFirstChannel() {
        String channel = "";
        try {
            String umengChannel = ChannelUtil.getInstance().getUmengChannel();
            if (umengChannel == null || umengChannel.isEmpty()) {
                AppLogger.logInfo("渠道标识为空");
            } else {
                channel = umengChannel.split("\\|")[0];
                if (channel.contains(":")) {
                    channel = channel.substring(0, channel.indexOf(":"));
                }
                AppLogger.logInfo("" + channel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    /**
     * Uses the first configured entry and the same region-suffix rule as saveChannel, so it does
     * not depend on the random pick. The result is cached only when non-empty.
     */
    public String getFriendChannel() {
        if (!TextUtils.isEmpty(friendChannel)) {
            return friendChannel;
        }
        try {
            String channel = getUmengChannel();
            if (channel == null || channel.isEmpty()) {
                AppLogger.logDebug("COM-ChannelUtil", "友盟渠道为空");
            } else {
                channel = channel.split("\\|")[0];
                if (channel.contains(":")) {
                    channel = channel.substring(0, channel.indexOf(":"));
                }
                boolean channelEndWithLocal = ConstantReader.getAdsBoolean("channelEndWithLocal", false);
                if (channel.contains("google") || channelEndWithLocal) {
                    channel = channel + "-" + getLocalRegion();
                }
                friendChannel = channel;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return friendChannel;
    }

    /**
     * 获取缓存的渠道组
     *
     * @return
     */
    public String getStoredChannelGroup() {
        if (channelGroupCache == null) {
            String channelGroup = SharedPreferencesUtil.getInstance().getString(UserAppHelper.getApplication(),
                    "", null);
            if (channelGroup == null) {
                channelGroup = ChannelUtil.getInstance().getChannelGroup();
                SharedPreferencesUtil.getInstance().setString(UserAppHelper.getApplication(),
                        "", channelGroup);
            }
            channelGroupCache = channelGroup;
        }
        return channelGroupCache;
    }

    /**
     * 是否多渠道
     *
     * @return
     */
    public boolean isMultiChannel() {
        String umengChannel = getUmengChannel();
        //没有 | 为false
        return umengChannel != null && umengChannel.contains("|");
    }

    /**
     * 外部设置渠道ID
     *
     * @param channelId
     */
    public void setChannelId(int channelId) {
        if (context == null) {
            return;
        }
        SharedPreferencesUtil.getInstance().setInt(context, umengChannelIdKey, channelId);
        AppLogger.logInfo("外部设置渠道ID为:" + channelId);
    }

    /**
     * 获取渠道地区
     *
     * @return
     */
    public String getLocalRegion() {
        if (!TextUtils.isEmpty(localRegion)) {
            return localRegion;
        }
        String localRegion = SharedPreferencesUtil.getInstance().getString(context,
                "APPLocal", "");
        if (!TextUtils.isEmpty(localRegion)) {
            AppLogger.logDebug("COM-ChannelUtil", "" + localRegion);
            return localRegion;
        }
        String simOp = DevicesUtils.getSimOperator(context);
        String language = LocaleUtils.getInstance().getLanguage(context);
        String netOp = DevicesUtils.getNetworkOperator(context);
        String localStr = ConstantReader.getAdsString("PublishLocal", "");
        // A setting that is missing or has no ':' becomes "", which splits into one empty entry
        // that matches nothing, so the key stays "".
        if (localStr == null || localStr.length() == 0 || !localStr.contains(":")) {
            localStr = "";
        }
        AppLogger.logDebug("COM-ChannelUtil",
                "" + language + "" + netOp + "" + simOp
                        + "" + localStr);
        String[] localArrays = localStr.split(",");
        String localKey = "";
        if (localArrays != null && localArrays.length > 0) {
            for (String s : localArrays) {
                String[] local = s.split(":");
                if (local.length == 2) {
                    if (simOp.endsWith(local[0])) {
                        localKey = local[1];
                    }
                }
            }
        }
        AppLogger.logDebug("COM-ChannelUtil", "首次获取地区:" + localKey);
        SharedPreferencesUtil.getInstance().setString(context, "APPLocal",
                localKey);
        return localKey;
    }

    /**
     * 获取广告渠道
     *
     * @return
     */
    public int getChannelAdId() {
        if (!AppVersionUtils.isInstallVersion(context)) {
            return -1;
        }
        int adChannelId = -1;
        try {
            adChannelId = SharedPreferencesUtil.getInstance().getInt(context, umengChannelAdIdKey, -1);
        } catch (Exception e) {
            AppLogger.logError("获取渠道ID出错:" + e.getMessage());
            try {
                adChannelId = AdMathUtils.parseInt(SharedPreferencesUtil.getInstance().getString(context, umengChannelAdIdKey,
                        "-1"), -1);
            } catch (Exception e1) {
                AppLogger.logError("获取渠道ID出错2:" + e1.getMessage());
            }
        }
        return adChannelId;
    }

    /**
     * Same layering as getStoredFirstChannel, with getLocalRegion as the source.
     */
    public String getStoredLocalRegion() {
        if (localeCache == null) {
            String local = SharedPreferencesUtil.getInstance().getString(UserAppHelper.getApplication(),
                    "", null);
            if (local == null) {
                local = ChannelUtil.getInstance().getLocalRegion();
                SharedPreferencesUtil.getInstance().setString(UserAppHelper.getApplication(),
                        "", local);
            }
            localeCache = local;
        }
        return localeCache;
    }

    /**
     * 是否是商店渠道
     *
     * @return
     */
    public boolean isStoreChannel() {
        String channel = getFriendChannel();
        return Channel.GOOGLE.getChannel().equals(channel) || Channel.SAMSUNG.getChannel().equals(channel)
                || Channel.AMAZON.getChannel().equals(channel);
    }

    /**
     * -9999 marks "nothing saved". In that case cacheChannelIds works out and saves both ids and
     * fills both fields; otherwise only channelId is filled.
     */
    public String getStoredChannelId() {
        if (channelId == null) {
            int channelId = SharedPreferencesUtil.getInstance().getInt(UserAppHelper.getApplication(),
                    "", -9999);
            if (-9999 == channelId) {
                cacheChannelIds();
            } else {
                this.channelId = channelId + "";
            }
        }
        return channelId;
    }

    /**
     * Mirrors getStoredChannelId for the group id, using the same -9999 marker.
     */
    public String getStoredChannelGroupId() {
        if (channelGroupId == null) {
            int groupId = SharedPreferencesUtil.getInstance().getInt(UserAppHelper.getApplication(),
                    "", -9999);
            if (-9999 == groupId) {
                cacheChannelIds();
            } else {
                this.channelGroupId = groupId + "";
            }
        }
        return channelGroupId;
    }

    /**
     * One entry of a weighted channel list. Its bounds are fractions of the total weight, filled
     * in while getChannel walks the list in order.
     */
    static class ChannelRange {
        private int index;
        private String name;
        private int weight;
        private double upperBound;
        private double lowerBound;

        public ChannelRange(int index, int weight, String name) {
            this.index = index;
            this.weight = weight;
            this.name = name;
        }

        public double getUpperBound() {
            return upperBound;
        }

        public int getIndex() {
            return index;
        }

        public double getLowerBound() {
            return lowerBound;
        }

        public void setUpperBound(double upperBound) {
            this.upperBound = upperBound;
        }

        public int getWeight() {
            return weight;
        }

        public String getName() {
            return name;
        }

        public void setLowerBound(double lowerBound) {
            this.lowerBound = lowerBound;
        }
    }
}

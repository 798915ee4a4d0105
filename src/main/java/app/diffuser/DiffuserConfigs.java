/*
 * Supplies diffuser settings from online parameters, with a local fallback. getDiffuserConfig
 * parses the ad_insert_diffuser JSON and patches any empty list or non-positive number from the
 * default config, which is built once and cached. Two further readers turn the
 * ad_insert_diffuser_switch parameter into an on/off flag and back_app_time into milliseconds.
 */
package app.diffuser;

import android.text.TextUtils;

import com.common.common.AppVersionUtils;
import com.common.common.utils.AppLogger;
import com.common.common.utils.StringUtils;

import json.GsonHolder;

import java.util.Arrays;

public class DiffuserConfigs {


    /**
     * Built on the first getDefaultDiffuserConfig call and returned as the same instance
     * afterwards, so every fallback shares these objects and lists.
     */
    private static DiffuserConfig cachedDefault;

    public static DiffuserConfig getDiffuserConfig() {
        String json = AppVersionUtils.getOnlineConfigParams("ad_insert_diffuser");
        DiffuserConfig defaultConfig = getDefaultDiffuserConfig();
        if (TextUtils.isEmpty(json)) {
            AppLogger.logWarn("COM-InterstitialCoolDown", "在线参数 ad_insert_diffuser 为空，使用本地默认配置");
            return defaultConfig;
        }

        DiffuserConfig diffuserConfig;
        try {
            // Malformed JSON makes Gson throw, which is caught below and answered with the default
            // config.
            diffuserConfig = GsonHolder.gson.fromJson(json, DiffuserConfig.class);
        } catch (Exception e) {
            AppLogger.logWarn("COM-InterstitialCoolDown", "解析在线参数 ad_insert_diffuser 异常，使用本地默认配置，异常信息：" + e.getMessage());
            return defaultConfig;
        }

        // Gson can return null even for non-empty text, for example the literal null.
        if (diffuserConfig == null) {
            AppLogger.logWarn("COM-InterstitialCoolDown", "解析在线参数 ad_insert_diffuser 结果为 null，使用本地默认配置");
            return defaultConfig;
        }

        // 防空兜底
        if (diffuserConfig.installDays == null || diffuserConfig.installDays.isEmpty()) {
            // The patched config then refers to the default's own list, made by Arrays.asList,
            // which cannot grow or shrink.
            diffuserConfig.installDays = defaultConfig.installDays;
        }
        if (diffuserConfig.actions == null || diffuserConfig.actions.isEmpty()) {
            diffuserConfig.actions = defaultConfig.actions;
        }
        if (diffuserConfig.cdTimes == null || diffuserConfig.cdTimes.isEmpty()) {
            diffuserConfig.cdTimes = defaultConfig.cdTimes;
        }
        // Primitive fields absent from the JSON stay at 0, so these checks also fill missing keys;
        // for example, a levelLimit of 0 or -2 becomes the default 1.
        if (diffuserConfig.levelLimit <= 0) diffuserConfig.levelLimit = defaultConfig.levelLimit;
        if (diffuserConfig.decayRate <= 0) diffuserConfig.decayRate = defaultConfig.decayRate;
        if (diffuserConfig.completePlayCount <= 0) diffuserConfig.completePlayCount = defaultConfig.completePlayCount;
        if (diffuserConfig.completePlayRate <= 0)
            diffuserConfig.completePlayRate = defaultConfig.completePlayRate;
        if (diffuserConfig.diffUserRate <= 0)
            diffuserConfig.diffUserRate = defaultConfig.diffUserRate;

        return diffuserConfig;
    }

    public static DiffuserConfig getDefaultDiffuserConfig() {
        if (cachedDefault == null) {
            DiffuserConfig config = new DiffuserConfig();
            // Fixed defaults, used whenever the online value is absent, unparsable, empty or
            // non-positive.
            config.installDays = Arrays.asList(
                    new DiffuserConfig.InstallDayItem(1, 180),
                    new DiffuserConfig.InstallDayItem(3, 140),
                    new DiffuserConfig.InstallDayItem(8, 100),
                    new DiffuserConfig.InstallDayItem(16, 60)
            );
            config.levelLimit = 1;
            config.decayRate = 0.8;
            config.actions = Arrays.asList(
                    new DiffuserConfig.ActionItem(1, 5),
                    new DiffuserConfig.ActionItem(2, 10),
                    new DiffuserConfig.ActionItem(3, 5),
                    new DiffuserConfig.ActionItem(4, 10),
                    new DiffuserConfig.ActionItem(5, 10),
                    new DiffuserConfig.ActionItem(6, -15),
                    new DiffuserConfig.ActionItem(7, -10),
                    new DiffuserConfig.ActionItem(8, -10)
            );
            config.cdTimes = Arrays.asList(
                    new DiffuserConfig.CdTimeItem(-5, 20),
                    new DiffuserConfig.CdTimeItem(-4, 0),
                    new DiffuserConfig.CdTimeItem(5, -10),
                    new DiffuserConfig.CdTimeItem(25, -20),
                    new DiffuserConfig.CdTimeItem(125, -30),
                    new DiffuserConfig.CdTimeItem(200, 0)
            );
            config.completePlayCount = 10;
            config.completePlayRate = 1.0;
            config.diffUserRate = 0.75;
            cachedDefault = config;
        }
        return cachedDefault;
    }

    public static boolean isDiffuserSwitchOn() {
        String param = AppVersionUtils.getOnlineConfigParams("ad_insert_diffuser_switch");
        // Anything other than the exact value 1 leaves the switch off, including a missing or
        // non-numeric parameter read as 0.
        int switchValue = StringUtils.toIntOrDefault(param, 0);
        return switchValue == 1;
    }

    public static long getBackAppTimeMillis() {
        String param = AppVersionUtils.getOnlineConfigParams("back_app_time");
        // The value is in seconds, so "30" yields 30000 ms, while a missing, unparsable, zero or
        // negative value falls back to 20 s, which is 20000 ms.
        long time = StringUtils.toLongOrDefault(param, 20);
        if (time <= 0) time = 20;
        return time * 1000;
    }
}

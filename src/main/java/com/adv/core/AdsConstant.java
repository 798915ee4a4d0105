/*
 * Static ad and analytics settings for this build, all plain mutable fields with defaults.
 * AppVersionUtils.isAdsABTest reads ADS_AB_TEST by name through ConstantReader.getAdsBoolean, so
 * renaming a field changes what such by-name lookups find.
 */
package com.adv.core;

/** This build's ad constants, read by name through ConstantReader. */
public class AdsConstant {
    public static String APISIX_APPID = "";
    public static String APISIX_KEY = "";
    public static String APISIX_PUBLIC_KEY = "";
    public static String UMENG_APPKEY = "";
    public static String COMPANY_NAME = "";
    public static String PublishLocal = "";
    public static boolean channelEndWithLocal = false;
    public static boolean useAppCommonInfoPage = false;
    public static boolean ENABLE_SHORTCUT = true;
    public static boolean BANHAO_PROJECT = false;
    public static boolean isReportOnlineConfigSyncResult = true;
    public static String revenue_proportion = "1";
    public static String APPSFLYER_ID = "";
    /**
     * Defaults to false, which is also the fallback isAdsABTest passes when the lookup fails.
     */
    public static boolean ADS_AB_TEST = false;
}

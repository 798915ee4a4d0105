/*
 * Reads and stores identity values for the app. The union id and install referrer go through
 * SharedPreferencesUtil under preference names decoded once at class load. getAppsFlyerId,
 * getCompanyId and getUmengAppKey read their source once and cache the result in static fields.
 * Each cache is refilled on the next call while it holds an empty string, so an empty source is
 * re-read every time. The union id and referrer accessors log errors under one tag and return an
 * empty string instead of throwing.
 */
package com.common.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.common.common.ConstantReader;

import cipher.CipherKeyProvider;

public class AppIdentityUtils {
    /**
     * Each key name is decoded once when the class loads; unionIdKey and referrerKey name the
     * stored union id and referrer.
     */
    private final static String unionIdKey = CipherKeyProvider.decode(new byte[] {},
        new byte[] {});
    private final static String referrerKey = CipherKeyProvider.decode(new byte[] {},
        new byte[] {});
    private static final String appsFlyerKey = CipherKeyProvider.decode(new byte[] {},
        new byte[] {});
    private static final String companyIdKey = CipherKeyProvider.decode(new byte[] {},
        new byte[] {});
    private static final String umengKeyName = CipherKeyProvider.decode(new byte[] {},
        new byte[] {});
    private static final String companyNameKey = CipherKeyProvider.decode(new byte[] {},
        new byte[] {});
    private static final String appKeyName = CipherKeyProvider.decode(new byte[] {},
        new byte[] {});

    private static AppIdentityUtils instance;
    private static String umengAppKey;
    private static String companyId;
    private static String appsFlyerId;



    public static String getUnionId(Context context)
    {
        try
        {
            return SharedPreferencesUtil.getInstance().getString(context, unionIdKey, "");
        }
        catch (Exception e)
        {
            AppLogger.error("COM-UnionIdUtils", e.getMessage());
            // Callers get an empty string on any error, the same as when nothing is stored.
            return "";
        }
    }
    public static void setUnionId(Context context, String unionId)
    {
        try
        {
            SharedPreferencesUtil.getInstance().setString(context, unionIdKey, unionId);
            return;
        }
        catch (Exception e)
        {
            AppLogger.error("COM-UnionIdUtils", e.getMessage());
        }
    }

    public static void setInstallReferrer(Context context, String referrer)
    {
        try
        {
            SharedPreferencesUtil.getInstance().setString(context, referrerKey, referrer);
            return;
        }
        catch (Exception e)
        {
            AppLogger.error("COM-UnionIdUtils", e.getMessage());
        }
    }
    public static String getInstallReferrer(Context context)
    {
        try
        {
            return SharedPreferencesUtil.getInstance().getString(context, referrerKey, "");
        }
        catch (Exception e)
        {
            AppLogger.error("COM-UnionIdUtils", e.getMessage());
            return "";
        }
    }

    public static String getAppsFlyerId(Context context)
    {
        if (TextUtils.isEmpty(appsFlyerId)){
            // Reads the preference key APPSFLY_ID directly, not one of the decoded key names
            // above.
            appsFlyerId =  SharedPreferencesUtil.getInstance().getString(context, "APPSFLY_ID", "");
        }
        return appsFlyerId;
    }
    public static String getCompanyId()
    {
        if (TextUtils.isEmpty(companyId)){
            // Passes the COMPANY_NAME constant through CryptoUtils.aesDecrypt with a key decoded
            // here, which shadows the companyIdKey field.
            String companyName = ConstantReader.getAdsString("COMPANY_NAME", "");
            String companyIdKey = CipherKeyProvider.decode(new byte[] {},
                new byte[] {});
            companyId =  CryptoUtils.aesDecrypt(companyIdKey, companyName);
        }
        return companyId;
    }
    /**
     *  Get appkey
     */
    public static String getAppKey(Context context)
    {
        // Returns the singleton's cached value, read from the UMENG_APPKEY ads constant.
        return getInstance().getUmengAppKey();
    }

    public static AppIdentityUtils getInstance() {
        if (instance == null) {
            instance = new AppIdentityUtils();
        }

        return instance;
    }
    public String getUmengAppKey() {
        if (TextUtils.isEmpty(umengAppKey)) {
            umengAppKey = ConstantReader.getAdsString("UMENG_APPKEY", "");
        }
        return umengAppKey;
    }



    private AppIdentityUtils() {
    }

}

/*
 * Reads public static fields from two classes by name using reflection, caching each Class object
 * after its first lookup. When the class or field is missing or has a different type, the methods
 * return the caller's default. A missing pay constant also shows a toast and logs a warning, while
 * a missing ads constant is only logged.
 */
package com.common.common;

import com.common.common.utils.AppLogger;
import com.common.common.utils.ToastUtils;

/**
 * 通过反射读取配置在PayConstant和AdsConstant类中的变量
 */
public class ConstantReader {
    /**
     * Loaded with Class.forName on first use and cached in payConstantClass, so later calls skip
     * that lookup.
     */
    static String payConstantClassName = "com.pay.PayConstant";
    static Class<?> payConstantClass;
    static String adsConstantClassName = "com.adv.core.AdsConstant";
    static Class<?> adsConstantClass;

    /**
     * 通过反射读取配置在PayConstant类中的变量
     */
    public static String getPayConstant(String constantName, String className, String defValue)
    {
        try {
            if (payConstantClass == null) {
                payConstantClass = Class.forName(payConstantClassName);
            }
            // Field.get ignores its argument for a static field. A missing or non-public field
            // throws an exception here, which lands in the catch block.
            Object obj = payConstantClass.getField(constantName).get(payConstantClass);
            // A field that holds null returns null here, not defValue.
            return (String) obj;
        } catch (Exception e) {
            // The warning is built per call, so every missing-field read shows its own toast.
            String warning = "警告，" + "PayConstant" + "不存在" + constantName + "变量，此包不能发布！！！";
            ToastUtils.getInstance().showToast(warning);
            AppLogger.log(warning);
        }
        return defValue;
    }

    public static int getAdsInt(String constantName, int defValue) {
        try {
            if(adsConstantClass == null) {
                adsConstantClass = Class.forName(adsConstantClassName);
            }
            Object value = adsConstantClass.getField(constantName).get(adsConstantClass);

            // A null field value or a non-Integer value throws during this cast, and the catch
            // then returns defValue.
            return (int) value;
        } catch(Exception e) {
           AppLogger.logWithTag(ConstantReader.class.getName(), "AdsConstant不存在" + constantName + "变量");
        }

        return defValue;
    }

    public static String getAdsString(String constantName, String defValue) {
        try {
            if(adsConstantClass == null) {
                adsConstantClass = Class.forName(adsConstantClassName);
            }
            Object value = adsConstantClass.getField(constantName).get(adsConstantClass);

            // A field holding null returns null here, not defValue, while a non-String value
            // throws and falls back to defValue.
            return (String) value;
        } catch(Exception e) {
            AppLogger.log( "AdsConstant不存在" + constantName + "变量");
        }

        return defValue;
    }

    public static boolean getAdsBoolean(String constantName, boolean defValue) {
        try {
            if(adsConstantClass == null) {
                adsConstantClass = Class.forName(adsConstantClassName);
            }
            Object value = adsConstantClass.getField(constantName).get(adsConstantClass);
            // As in getAdsInt, a null or non-Boolean value throws during unboxing, and the method
            // returns defValue.
            return (boolean) value;
        } catch(Exception e) {
            AppLogger.log("AdsConstant不存在" + constantName + "变量");
        }

        return defValue;
    }
}

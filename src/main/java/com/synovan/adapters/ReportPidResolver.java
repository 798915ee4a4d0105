/*
 * Picks the placement id reported for a MAX ad impression, and decides whether its revenue counts
 * as real. getReportPid routes by the lower-cased network name. Two networks resolve the id from
 * virtual-id configs held by SdkConfigManager, four get the ad type appended to their placement,
 * and the rest return the placement unchanged. The revenue helpers combine MAX's revenue-precision
 * string with checks on the network name.
 */
package com.synovan.adapters;

import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.jh.sdk.SdkConfigManager;

import java.util.Map;

import com.synovan.adapters.AdPlatformConfig;
import com.synovan.adapters.VirtualIdInfo;

public class ReportPidResolver {

    private final static String TYPE_DEFINED = "publisher_defined";
    private final static String TYPE_EXACT = "exact";
    private final static String TYPE_ESTIMATED = "estimated"; // estimated 估算
    private final static String TYPE_UNDEFINED = "undefined";

    /**
     * 替换展示上报的pid
     */
    public static String getReportPid(MaxAd maxAd, AdPlatformConfig config, boolean maxNewversion) {

        String networkName = maxAd.getNetworkName();
        String networkPlacement = maxAd.getNetworkPlacement();
        String maxUnitid = maxAd.getAdUnitId();
        // The checks run in this order, so a name containing both "bidmachine" and "amazon"
        // follows the first branch.
        if (networkName.toLowerCase().contains("bidmachine")) {
            return getBidMachineReportPid(maxAd, config, maxNewversion, maxUnitid);
        }

        if (networkName.toLowerCase().contains("amazon")) {
            return getAmazonReportPid(maxAd, config, maxNewversion, maxUnitid);
        }

        //当渠道为 ironsource / chartboost / verve / Hybid 时，pid拼接广告类型
        if (networkName.toLowerCase().contains("chartboost")
                || networkName.toLowerCase().contains("ironsource")
                || networkName.toLowerCase().contains("verve")
                || networkName.toLowerCase().contains("hybid")) {
            if (TextUtils.isEmpty(networkPlacement))
                return networkPlacement;
            // Appends the numeric adzType, e.g. placement "abc" with adzType 1 gives "abc1"; an
            // empty or null placement is returned unchanged.
            return networkPlacement + config.adzType;
        }

        return networkPlacement;
    }

    private static String getBidMachineReportPid(MaxAd maxAd, AdPlatformConfig config, boolean maxNewversion, String maxUnitid) {
        //根据 maxUnitid 取 virid
        Map<String, VirtualIdInfo> childIdInfos = SdkConfigManager.getInstance().getVirIds(maxUnitid);
        // Falls back to the shared maxChildConfigs map when no virtual ids are registered for this
        // MAX unit.
        if (childIdInfos == null) {
            // 容错用
            childIdInfos = SdkConfigManager.getInstance().maxChildConfigs;
        }

        // max 对应的 pPlatId
        int maxPlatId = maxNewversion ? 859 : 760;

        String virid = "";
        String reportVirId = "";
        for (Map.Entry<String, VirtualIdInfo> entry : childIdInfos.entrySet()) {
            VirtualIdInfo info = entry.getValue();
            // Keeps only entries whose platformId is 870 or 869, or divides by 100 to one of them
            // (e.g. 87012 / 100 = 870), and whose adzId equals the config's.
            if (!((info.platformId == 870
                    || info.platformId / 100 == 870
                    || info.platformId == 869
                    || info.platformId / 100 == 869)
                    && info.adzId.equals(config.adzId))) {
                continue;
            }
            // The parent id must match the MAX family the same way: 859 when maxNewversion is
            // true, 760 otherwise, e.g. 85901 / 100 = 859.
            if (info.pPlatId == maxPlatId || info.pPlatId / 100 == maxPlatId) {
                virid = info.virId;
                if (virid.contains(",")) {
                    String[] ids = virid.split(",");
                    // virid 拼接 广告略缩 如 02 / 01
                    reportVirId = ids[0];

                    // The first comma part must end with "0" plus adzType, e.g. adzType 2 accepts
                    // "x02,y" and gives "x02". A mismatch clears the result and moves on, so the
                    // first match in map iteration order wins, and "" is returned if none matches.
                    if (!reportVirId.endsWith("0" + config.adzType)) {
                        reportVirId = "";
                        continue;
                    }
                    break;
                }
            }
        }

        return reportVirId;
    }

    private static String getAmazonReportPid(MaxAd maxAd, AdPlatformConfig config, boolean maxNewversion, String maxUnitid) {

        //根据 maxUnitid 取 virid
        Map<String, VirtualIdInfo> childIdInfos = SdkConfigManager.getInstance().getVirIds(maxUnitid);
        if (childIdInfos == null) {
            // 容错用
            childIdInfos = SdkConfigManager.getInstance().maxChildConfigs;
        }

        // max 对应的 pPlatId
        int maxPlatId = maxNewversion ? 859 : 760;

        String reportVirId = "";
        for (Map.Entry<String, VirtualIdInfo> entry : childIdInfos.entrySet()) {
            VirtualIdInfo info = entry.getValue();
            // Only platformId 820, or an id that divides by 100 to 820, with a matching adzId
            // passes; the empty if-branch lets those entries fall through to the parent-id check.
            if ((info.platformId == 820
                    || info.platformId / 100 == 820)
                    && info.adzId.equals(config.adzId)) {
            } else {
                continue;
            }
            if (info.pPlatId == maxPlatId || info.pPlatId / 100 == maxPlatId) {
                if (info.virId.contains(",")) {
                    String[] ids = info.virId.split(",");
                    // Takes the second comma part. A value like "a," splits to one part because
                    // String.split drops trailing empty strings, so it is skipped, and "" is
                    // returned when nothing matches.
                    if (ids.length >= 2) {
                        reportVirId = ids[1];
                        break;
                    }
                }
            }
        }

        return reportVirId;
    }

    /**
     * 是否上报真实收益
     */
    public static boolean needUpRevenue(MaxAd maxAd) {
        if (maxAd == null) {
            return false;
        }
        // True for any ad with "exact" precision, and also for the three network cases below even
        // when their precision is not exact.
        return maxAd.getRevenuePrecision().equals(TYPE_EXACT)
                || isFacebook(maxAd)
                || isAmazon(maxAd)
                || isAdmob(maxAd);
    }

    public static boolean isFacebook(MaxAd maxAd) {
        if (maxAd == null) {
            return false;
        }

        return maxAd.getRevenuePrecision().equals(TYPE_ESTIMATED)
                && maxAd.getNetworkName().toLowerCase().contains("facebook");
    }

    public static boolean isAmazon(MaxAd maxAd) {
        if (maxAd == null) {
            return false;
        }
        return maxAd.getRevenuePrecision().equals(TYPE_DEFINED)
                && maxAd.getNetworkName().toLowerCase().contains("amazon");
    }

    public static boolean isAdmob(MaxAd maxAd) {
        if (maxAd == null) {
            return false;
        }

        // Unlike the other two checks, this one ignores precision and matches any network name
        // containing "google".
        return maxAd.getNetworkName().toLowerCase().contains("google");
    }
}

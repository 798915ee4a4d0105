/*
 * Builds a report map of creative fields for a MAX ad by reflectively reading the creative records
 * that the SafeDK CreativeInfoManager keeps in static maps. The id-based entry looks up the
 * registered MaxAd first. The chain then runs from the internal name returned by c(), through a
 * package name from map q and a discovery object from adNetworkDiscoveries, to candidate records
 * in the base-class map J; those are filtered by matchReason, sorted, and the top one is turned
 * into fields. Any broken link yields null, and the caller turns that into either the fallback
 * fetcher's result or a map of defaults. The only shared state is a lazily cached Class for the
 * record base type.
 */
package com.synovan.adapters;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.jh.utils.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 通过反射读取 SafeDK CreativeInfoManager 记录的 CreativeInfo，
 * 找出与 MaxAd 匹配的一条并抽取上报用的业务字段。
 *
 * 匹配用字段：
 *   aU <-> ad.getAdUnitId()
 *   K  <-> ad.getNetworkPlacement()
 *   ac <-> ad.getCreativeId()
 *   aE <-> ad.getFormat()
 *   aa 为网络包名，BidMachine/Amazon 单独按格式匹配。
 */
public final class CreativeInfoFetcher {

    /**
     * Prefix for every message from the one-argument log overload; collectAndMatch also passes it
     * to collectFromBaseJMap as that helper's tag.
     */
    private static final String TAG = "MaxCIFetcher";

    private CreativeInfoFetcher() {}

    private static void log(String msg) {
        LogUtil.LogDByDebug(TAG + " | " + msg);
    }

    /**
     * Used by helpers that receive a tag argument, so their lines can carry a prefix other than
     * TAG.
     */
    private static void log(String tag, String msg) {
        LogUtil.LogDByDebug(tag + " | " + msg);
    }

    /**
     * Both names are resolved with Class.forName when used; if the library is absent the lookup
     * throws and the callers return null or an empty result.
     */
    private static final String CIM_CLASS = "com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager";
    private static final String CI_CLASS  = "com.safedk.android.analytics.brandsafety.creatives.infos.CreativeInfo";

    /** 从 CreativeInfo 抽取的业务字段。 */
    public static final class CiBusinessFields {
        /**
         * Any string stays null when its record field is missing; buildReportMap passes each one
         * through AdHelper.nullSafeStr before it goes into the map.
         */
        @Nullable public String clickUrl;        // ad
        @Nullable public String creativeIdThird; // ac
        @Nullable public String dsp;             // MAX dspName，无则 buyer_id(ar)
        @Nullable public String redirectAppid;   // click_url 中的 Play 商店包名 -> CI.M -> click_url 的 host
        @Nullable public String creativeType;    // downstream_struct(F)
        @Nullable public String creativeUrl;     // video_url(J)
        @Nullable public String redirectType;    // 由 click_url 推导；有 redirect_appid 时为 "1"
        /**
         * extractFields always sets both counters to 0, so the upType 13 entries are 0 whether or
         * not a record was found.
         */
        public int adsClickCnt;                  // ads_click_cnt，固定为 0
        public int backendCount;                 // backend_count，固定为 0

        @Override public String toString() {
            return "CiBusinessFields{click_url=" + clickUrl
                + ", creative_id_third=" + creativeIdThird
                + ", dsp=" + dsp
                + ", redirect_appid=" + redirectAppid
                + ", creative_type=" + creativeType
                + ", creative_url=" + creativeUrl
                + ", ads_click_cnt=" + adsClickCnt
                + ", backend_count=" + backendCount
                + ", redirect_type=" + redirectType + "}";
        }
    }

    /**
     * 按聚合ID取已注册的 MaxAd 并生成上报字段；没有 MaxAd 时返回默认值。
     */
    @NonNull
    public static HashMap<String, Object> fetch(@Nullable String adUnitId, int upType) {
        // With no MaxAd registered for this id, no reflection runs and the defaults map is
        // returned; otherwise the ad-level fetch is called with fallback enabled.
        MaxAd maxAd = AdHelper.getMaxAd(adUnitId);
        if (maxAd == null) {
            log(">>> [CI fetch(unitId, upType)] 聚合ID=" + adUnitId
                + " 未注册 MaxAd，回传默认值");
            return buildReportMap(null, upType);
        }
        return fetch(maxAd, upType, true);
    }

    /**
     * 取不到 CreativeInfo 时，useFallback 为 true 则交给 FallbackFetcher，否则返回默认值。
     */
    @NonNull
    static HashMap<String, Object> fetch(@NonNull MaxAd ad, int upType, boolean useFallback) {
        log(">>> >>> >>> [CI fetch(ad, upType)] upType = " + upType + " <<< <<< <<<");
        CiBusinessFields fields = null;
        // fetch(ad) already catches Throwable itself; this outer catch keeps fields null on any
        // other failure so control still reaches the default or fallback branch.
        try {
            fields = fetch(ad);
        } catch (Throwable ignored) {
        }
        if (fields == null) {
            if (useFallback) {
                // The fallback is called with false as its last argument.
                return FallbackFetcher.fetch(ad, upType, false);
            }
            return buildReportMap(null, upType);
        }
        return buildReportMap(fields, upType);
    }

    /** 生成上报 map；upType 为 13 时附带 ads_click_cnt / backend_count。 */
    @NonNull
    private static HashMap<String, Object> buildReportMap(@Nullable CiBusinessFields b, int upType) {
        HashMap<String, Object> map = new HashMap<>();
        // The six string keys are written in every case; when b is null each value is
        // nullSafeStr(null).
        map.put("click_url", AdHelper.nullSafeStr(b == null ? null : b.clickUrl));
        map.put("creative_url", AdHelper.nullSafeStr(b == null ? null : b.creativeUrl));
        map.put("creative_type", AdHelper.nullSafeStr(b == null ? null : b.creativeType));
        map.put("redirect_appid", AdHelper.nullSafeStr(b == null ? null : b.redirectAppid));
        map.put("dsp", AdHelper.nullSafeStr(b == null ? null : b.dsp));
        map.put("redirect_type", AdHelper.nullSafeStr(b == null ? null : b.redirectType));
        // Only upType 13 adds the two counter keys, as Integer values; for any other type they are
        // absent from the map.
        if (upType == 13) {
            map.put("ads_click_cnt", b == null ? 0 : b.adsClickCnt);
            map.put("backend_count", b == null ? 0 : b.backendCount);
        }
        log(TAG, map.toString());
        return map;
    }

    /**
     * 从 SafeDK 记录的 CreativeInfo 中取出与该 MaxAd 匹配的一条并抽取业务字段；失败返回 null。
     */
    @Nullable
    public static CiBusinessFields fetch(@NonNull MaxAd ad) {
        try {
            log("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550 [fetch CIM for MaxAd | phase="
                + ad
                + "] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            log("║  ad_unit_id      = " + ad.getAdUnitId());
            log("║  creative_id     = " + ad.getCreativeId() + "  (MAX 级)");
            log("║  network         = " + ad.getNetworkName());
            log("║  network_pid     = " + ad.getNetworkPlacement());
            log("║  MaxAdFormat     = " + ad.getFormat());
            // dumpTs appears only in this log line, as a suffix for the dump tag names.
            long dumpTs = System.currentTimeMillis();
            log("║  dump_ts         = " + dumpTs
                + "   ← dump 结构日志 TAG=MaxCIDumpSimple-" + dumpTs
                + "，原始字段 TAG=MaxCIDump-" + dumpTs);
            log("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

            // Steps 1 to 3 each stop at the first missing link, so Step 4 runs only with a
            // non-null discovery object for a known package name.
            String safedkInternalName = getSafedkInternalName(ad);
            log("║  ▶ Step 1: ad.c() = " + safedkInternalName);
            if (safedkInternalName == null) {
                log("║  ✗ Step 1 失败(不是 mediation 路径或 MAX SDK 版本不兼容)");
                return null;
            }

            // c() 为 CUSTOM_NETWORK_SDK 时按 networkName 映射到 SafeDK 的网络名
            if (TextUtils.equals("CUSTOM_NETWORK_SDK", safedkInternalName)) {
                // The mapped name replaces the raw one even when it is null; translateToPackage
                // then returns null and Step 2 ends the fetch.
                String mapped = AdHelper.networkNameToSafedkEnum(ad.getNetworkName());
                log("║  ▶ Step 1: CUSTOM_NETWORK_SDK = " + mapped);
                safedkInternalName = mapped;
            }

            String packageName = translateToPackage(safedkInternalName);
            log("║  ▶ Step 2: q.get(\"" + safedkInternalName + "\") = " + packageName);
            if (packageName == null) {
                log("║  ✗ Step 2 失败(CIM.q 未注册此网络类型)");
                return null;
            }

            Object discovery = getDiscovery(packageName);
            log("║  ▶ Step 3: CIM.i(\"" + packageName + "\") = "
                + (discovery == null ? "null" : discovery.getClass().getName()));
            if (discovery == null) {
                log("║  ✗ Step 3 失败(SafeDK 未 init 或此 SDK 未装)");
                return null;
            }

            // collectAndMatch returns an empty list, never null, so this one check covers both "no
            // candidates" and reflection failures inside it.
            List<Object> matched = collectAndMatch(discovery, ad);
            log("║  ▶ Step 4: 命中 CI = " + matched.size() + " 条(按 prefetchTimestamp 降序)");
            if (matched.isEmpty()) {
                log("║  ✗ 无 CI 命中(cid / zone_id+format 都不匹配)");
                return null;
            }

            // 排序后的第一条为最佳 CI
            Object best = matched.get(0);
            log("║  ★ 最佳 CI = " + best.getClass().getSimpleName()
                + "@" + Integer.toHexString(System.identityHashCode(best)));

            // Only the top-ranked record is used; the rest of the matched list is discarded.
            return extractFields(best, ad);
        } catch (Throwable t) {
            // Any exception, including a ClassCastException from a reflective read, becomes null
            // so the caller can choose fallback or defaults.
            log("✗ fetch FAILED: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        }
    }

    /**
     * 从命中的 CreativeInfo 读取原始字段并换算成业务字段，各字段最后经 clip 限长。
     */
    @NonNull
    private static CiBusinessFields extractFields(@NonNull Object ci, @NonNull MaxAd ad) {
        // Each value is read by field name through ciStr; every later choice in this method works
        // on these six strings.
        String raw_ad     = ciStr(ci, "ad");   // click_url
        String raw_J      = ciStr(ci, "J");    // video_url
        String raw_F      = ciStr(ci, "F");    // downstream_struct
        String raw_ar     = ciStr(ci, "ar");   // buyer_id
        String raw_M      = ciStr(ci, "M");    // app_package_name
        String raw_ac     = ciStr(ci, "ac");   // creative_id
        log("║");
        log("║  ── 原始字段(CI 字段反射) ──");
        log("║    ad  (click_url)         = " + raw_ad);
        log("║    J   (video_url)         = " + raw_J);
        log("║    F   (downstream_struct) = " + raw_F);
        log("║    ar  (buyer_id)          = " + raw_ar);
        log("║    M   (app_package_name)  = " + raw_M);
        log("║    ac  (creative_id)       = " + raw_ac);

        CiBusinessFields b = new CiBusinessFields();
        b.clickUrl        = raw_ad;
        b.creativeIdThird = raw_ac;

        // dsp: 优先 MAX dspName，没有再取 buyer_id
        if (!TextUtils.isEmpty(ad.getDspName())) b.dsp = ad.getDspName();
        else if (!TextUtils.isEmpty(raw_ar))     b.dsp = raw_ar;

        // redirect_appid: 优先 click_url 中的 Play 商店包名，没有再取 CI.M
        String clickRedirectApp = AdHelper.extractPlayStorePackage(raw_ad);
        // Precedence example: a click_url pointing to a Play store listing supplies that package
        // even when M holds another one; M is used only when extractPlayStorePackage gives an
        // empty result.
        if (!TextUtils.isEmpty(clickRedirectApp)) b.redirectAppid = clickRedirectApp;
        else b.redirectAppid = raw_M;

        // creative_type(downstream_struct),creative_url(video_url)直取 CI 原值
        b.creativeType = raw_F;
        b.creativeUrl  = raw_J;
        b.adsClickCnt  = 0;
        b.backendCount = 0;

        // The check below runs before the host is filled in, so a redirectAppid that is only a
        // host keeps the type from mapRedirectType, while any package name forces "1".
        b.redirectType = AdHelper.mapRedirectType(raw_ad);
        // 没有包名时用 click_url 的 host 兜底；有包名时 redirect_type 为 "1"
        if (TextUtils.isEmpty(b.redirectAppid)) {
            b.redirectAppid = AdHelper.getHttpHost(raw_ad);
        } else {
            b.redirectType = "1"; // 应用
        }

        // 各字段限长
        b.clickUrl        = AdHelper.clip(b.clickUrl);
        // Clipping comes last so the Play store lookup, host extraction and redirect mapping all
        // see the unclipped click URL.
        b.creativeIdThird = AdHelper.clip(b.creativeIdThird);
        b.dsp             = AdHelper.clip(b.dsp);
        b.redirectAppid   = AdHelper.clip(b.redirectAppid);
        b.creativeUrl     = AdHelper.clip(b.creativeUrl);
        b.redirectType    = AdHelper.clip(b.redirectType);
        b.creativeType    = AdHelper.clip(b.creativeType);

        return b;
    }

    /* ================= 内部:MAX → SafeDK ================= */

    /** 反射调用 MaxAd 的 c()，取 SafeDK 内部网络名；失败返回 null。 */
    @Nullable
    private static String getSafedkInternalName(@NonNull MaxAd ad) {
        // getMethod finds only public methods; a missing method, an invocation error or a
        // non-String result all end as null.
        try {
            return (String) ad.getClass().getMethod("c").invoke(ad);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 从 CreativeInfoManager.q 把内部网络名换成 SDK 包名。 */
    @Nullable
    private static String translateToPackage(String internalName) {
        if (TextUtils.isEmpty(internalName)) {
            return null;
        }
        String packageName = null;
        try {
            // q is a static field, hence the null receiver; a non-Map value or a missing key gives
            // null, and a value that is found is converted with toString.
            Field qField = Class.forName(CIM_CLASS).getDeclaredField("q");
            qField.setAccessible(true);
            Object qObj = qField.get(null);
            if (!(qObj instanceof Map)) {
                return null;
            }
            Object value = ((Map<?, ?>) qObj).get(internalName);
            if (value != null) {
                packageName = value.toString();
            }
        } catch (Throwable ignored) {
        }
        return packageName;
    }

    /** 从 CreativeInfoManager.adNetworkDiscoveries 按包名取该网络的 discovery 对象。 */
    @Nullable
    private static Object getDiscovery(@NonNull String packageName) {
        try {
            // Same static-map pattern as translateToPackage, keyed by the package name that method
            // produced.
            Field field = Class.forName(CIM_CLASS).getDeclaredField("adNetworkDiscoveries");
            field.setAccessible(true);
            Object discoveries = field.get(null);
            if (!(discoveries instanceof Map)) {
                return null;
            }
            return ((Map<?, ?>) discoveries).get(packageName);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 从 discovery 的 d.J 取候选 CreativeInfo，按 matchReason 过滤；
     * creative_id 与 ac 相同者排前，其余按 prefetchTimestamp 降序。
     */
    @NonNull
    private static List<Object> collectAndMatch(@NonNull Object discovery, @NonNull MaxAd ad) {
        Class<?> ciClass;
        // Without the record class no candidate can be type-checked, so matching returns an empty
        // list.
        try { ciClass = Class.forName(CI_CLASS); }
        catch (Throwable t) { return new ArrayList<>(); }

        // 只取基类 d 的 J(protected Map<String, CreativeInfo> J, key=ad_id)
        String discoverySimple = discovery.getClass().getSimpleName();
        log("║   ──── Step 4a: 只取基类 d.J (protected Map<String, CreativeInfo> J) ────");
        // Candidates are keyed by identity hash so each record object from J goes in once, while
        // the LinkedHashMap keeps J's iteration order.
        LinkedHashMap<Object, Object> candidates = new LinkedHashMap<>();
        for (Object ci : collectFromBaseJMap(discovery, ciClass, discoverySimple, TAG).values()) {
            candidates.put(System.identityHashCode(ci), ci);
        }
        log("║   ──── 候选 CI (来自 d.J) 总数 = " + candidates.size() + " ────");

        // zone_id=application_id(K) / cid=creative_id(ac) / aU=ad_unit_id / aE=ad_format_type
        final String cid      = ad.getCreativeId();
        final String zoneId   = ad.getNetworkPlacement(); // application_id
        final String adUnitId = ad.getAdUnitId();
        // fmt is the format label compared with field aE through canonFormat; a null format leaves
        // fmt null, and every format comparison then fails.
        final String fmt      = (ad.getFormat() != null) ? ad.getFormat().getLabel() : null;

        log("║   ──── Step 4b: join 过滤 (adUnitId=" + adUnitId
            + " adCid=" + cid + " adPid=" + zoneId + " adFormat=" + fmt + ") ────");

        List<Object> matched = new ArrayList<>();
        // Each candidate is tested on its own; a record that throws while being matched counts as
        // a miss.
        for (Object ci : candidates.values()) {
            String reason = matchReason(ci, adUnitId, cid, zoneId, fmt);
            if (reason != null) {
                matched.add(ci);
                log("║     ✓ HIT    by=" + reason);
            } else {
                log("║     ✗ SKIP ");
            }
        }

        // 排序:cid 与 ac 相同者在前，其余按 prefetchTimestamp 降序
        Collections.sort(matched, new Comparator<Object>() {
            // Records whose ac equals the ad's creative id sort first, and newer ab timestamps
            // come first within each group. Example: with cid "x1", record A (ac "x1", ab 100)
            // sorts before record B (ac "y", ab 500); two non-matching records with ab 500 and 100
            // sort 500 first.
            @Override public int compare(Object o1, Object o2) {
                boolean o1Cid = !TextUtils.isEmpty(cid)
                    && cid.equals(ciStr(o1, "ac"));
                boolean o2Cid = !TextUtils.isEmpty(cid)
                    && cid.equals(ciStr(o2, "ac"));
                if (o1Cid != o2Cid) return o1Cid ? -1 : 1;
                // The arguments are swapped to give descending order; a record whose timestamp
                // cannot be read counts as 0 and sinks to the end.
                return Long.compare(prefetchTimestampOf(o2), prefetchTimestampOf(o1));
            }
        });
        return matched;
    }

    /**
     * 反射读取基类 {@code com.safedk...discoveries.d} 的字段 {@code J}(Map)，只保留值为 CreativeInfo 的条目。
     */
    @NonNull
    private static LinkedHashMap<Object, Object> collectFromBaseJMap(
        @NonNull Object discovery, @NonNull Class<?> ciClass, @Nullable Object discSimple, @NonNull String tag) {
        // Every early exit returns this map empty rather than null, so the caller can iterate
        // without checks.
        LinkedHashMap<Object, Object> out = new LinkedHashMap<>();
        Class<?> baseD;
        try {
            // J is read through the base class d itself, because getDeclaredField on a subclass
            // does not see fields declared in its superclass.
            baseD = Class.forName("com.safedk.android.analytics.brandsafety.creatives.discoveries.d");
        } catch (Throwable t) {
            log(tag, "║   ┃    · 反射 " + discSimple + " @ d.J 跳过：基类 d 未加载(" + t.getClass().getSimpleName() + ")");
            return out;
        }
        // A discovery object that does not extend d has no J to read.
        if (!baseD.isInstance(discovery)) {
            log(tag, "║   ┃    · 反射 " + discSimple + " @ d.J 跳过："
                + discovery.getClass().getSimpleName() + " 非 d 子类(无 J)");
            return out;
        }
        try {
            Field jField = baseD.getDeclaredField("J");
            jField.setAccessible(true);
            Object jObj = jField.get(discovery);
            if (!(jObj instanceof Map)) {
                log(tag, "║   ┃    · 反射 " + discSimple + " @ d.J：J 非 Map"
                    + "(实际 " + (jObj == null ? "null" : jObj.getClass().getSimpleName()) + ")");
                return out;
            }
            Map<?, ?> m = (Map<?, ?>) jObj;
            int ciCount = 0;
            for (Map.Entry<?, ?> en : m.entrySet()) {
                Object adId = en.getKey();
                Object ci = en.getValue();
                // Values that are not CreativeInfo instances, nulls included, are skipped; keys
                // are kept exactly as they appear in J.
                if (!ciClass.isInstance(ci)) continue;
                out.put(adId, ci); // J map key=ad_id, value=CreativeInfo (d.J)
                ciCount++;
            }
            log(tag, "║   ┃    · 反射 " + discSimple + " @ d.J (getDeclaredField(\"J\")→get(discovery))"
                + "  size=" + m.size() + "  ci_in_map=" + ciCount
                + "  (key=ad_id, 已按 ad_id 去重+最新覆盖)");
        } catch (NoSuchFieldException t) {
            // A missing field is logged apart from other reflection errors; in both cases the
            // method returns whatever entries were added before the error.
            log(tag, "║   ┃    · 反射 " + discSimple + " @ d.J 失败：字段 J 不存在(R8 可能改名)");
        } catch (Throwable t) {
            log(tag, "║   ┃    · 反射 " + discSimple + " @ d.J 失败："
                + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        return out;
    }

    /**
     * 返回命中原因，不命中返回 null：
     * CI 有 aU 时需 adUnitId==aU 且 networkPlacement==K；
     * BidMachine/Amazon 只比对格式 aE；
     * 其余需 networkPlacement==K，再看 creative_id(ac) 与格式(aE)。
     */
    @Nullable
    private static String matchReason(Object ci, String adUnitId, String cid, String zoneId, String fmt) {
        try {
            // Three tiers are tried in order, and the first that applies decides the result: a
            // record with aU set, a record whose aa is one of the two listed packages, and all
            // other records.
            String ciAu = ciStr(ci, "aU"); // ad_unit_id
            String ciK  = ciStr(ci, "K");  // zone_id
            String ciN  = ciStr(ci, "aa"); // network 包名
            if (!TextUtils.isEmpty(ciAu)) {
                // tier0 needs both the ad unit id and the network placement to match. Example: aU
                // equal but K different returns null, with no fall-through to the later tiers.
                boolean tier0 = !TextUtils.isEmpty(adUnitId) && adUnitId.equals(ciAu)
                    && !TextUtils.isEmpty(zoneId) && zoneId.equals(ciK);
                if (tier0) {
                    return "tier0 adUnitId+zone_id";
                }
                return null;
            }

            // These two packages skip the zone and creative-id checks; only the format field has
            // to agree after canonFormat.
            if ("io.bidmachine".equals(ciN) || "com.amazon.device.ads".equals(ciN)) {
                boolean formatHit = formatEquals(ciStr(ci, "aE"), fmt);
                if (formatHit) return "com.amazon.device.ads".equals(ciN) ? "amazon aE+format" : "bidmachine aE+format";
                return null;
            }

            if (TextUtils.isEmpty(zoneId) || !zoneId.equals(ciK)) return null;
            String ciAe = ciStr(ci, "aE"); // ad_format_type
            // A record without aE matches on the zone alone, which is the loosest hit in this
            // tier.
            if (TextUtils.isEmpty(ciAe)) return "zone_id (CI无format)";
            String ciAc = ciStr(ci, "ac");
            boolean cidHit = !TextUtils.isEmpty(cid) && cid.equals(ciAc);
            boolean fmtHit = formatEquals(ciAe, fmt);
            // Once the zone matches, either the creative id or the format is enough; the label
            // only records which one, and every non-null label counts equally as a hit.
            if (cidHit && fmtHit) return "zone_id+cid+format";
            if (cidHit) return "zone_id+cid";
            if (fmtHit) return "zone_id+format";
            return null;
        } catch (Throwable ignored) { return null; }
    }

    // ---- CreativeInfo 字段名(按名反射读取) ----
    private static final String CI_FIELD_AD_UNIT_ID = "aU";
    /**
     * These constants mirror the literals that the reading calls above pass directly by name.
     */
    private static final String CI_FIELD_AD_DOMAIN = "aX";

    private static final String CI_FIELD_AD_FORMAT = "aE"; // ad_format_type

    private static final String CI_FIELD_CLICK_URL  = "ad"; // click_url
    private static final String CI_FIELD_VIDEO_URL  = "J";  // video_url
    private static final String CI_FIELD_DOWNSTREAM = "F";  // downstream_struct
    private static final String CI_FIELD_CREATIVE_ID = "ac";
    private static final String CI_FIELD_ZONE_ID    = "K";    // zone_id

    private static final String CI_FIELD_BUYER_ID   = "ar";
    private static final String CI_FIELD_PACKAGE    = "M";    // app_package_name
    private static final String CI_FIELD_NETWORK    = "aa";

    private static final String CI_FIELD_PREFETCH_TS = "ab";  // prefetchTimestamp

    /**
     * Reads from the base CreativeInfo class when it could be loaded, otherwise through
     * readStringFieldChain on the object; ciLong below makes the same choice.
     */
    @Nullable
    private static String ciStr(Object ci, String fieldName) {
        Class<?> base = ciBaseClass();
        return (base != null)
            ? AdHelper.readStringFieldFromBase(ci, base, fieldName)
            : AdHelper.readStringFieldChain(ci, fieldName);
    }

    private static long ciLong(Object ci, String fieldName) {
        Class<?> base = ciBaseClass();
        return (base != null)
            ? AdHelper.readLongFieldFromBase(ci, base, fieldName)
            : AdHelper.readLongFieldChain(ci, fieldName);
    }

    private static long prefetchTimestampOf(Object ci) {
        try {
            // A failure while reading ab gives 0, so such records rank as the oldest in the sort.
            return ciLong(ci, "ab");
        } catch (Throwable t) {
            return 0L;
        }
    }

    // ---- 网络包名 ----

    private static final String NETWORK_AMAZON    = "com.amazon.device.ads";

    private static final String NETWORK_BIDMACHINE = "io.bidmachine";

    /** REWARDED 视为 REWARD，LEADER 视为 BANNER。 */
    private static String canonFormat(String format) {
        // Example: formatEquals("rewarded", "REWARD") is true because REWARDED maps to REWARD and
        // the final comparison ignores case; "LEADER" against "banner" also matches. Any other
        // label passes through unchanged.
        if ("REWARDED".equalsIgnoreCase(format)) {
            return "REWARD";
        }
        return "LEADER".equalsIgnoreCase(format) ? "BANNER" : format;
    }

    private static boolean formatEquals(@Nullable String a, @Nullable String b) {
        // A null on either side never matches, so an ad without a format cannot hit on format
        // alone.
        if (a == null || b == null) return false;
        return canonFormat(a).equalsIgnoreCase(canonFormat(b));
    }

    @Nullable private static volatile Class<?> sCiBaseClass;
    private static Class<?> ciBaseClass() {
        // The cache holds either the loaded class or null; after a failed load it stays null, so
        // the next call tries Class.forName again. Two concurrent first calls may both run forName
        // and store the same Class object.
        if (sCiBaseClass == null) {
            try { sCiBaseClass = Class.forName(CI_CLASS); }
            catch (Throwable t) { sCiBaseClass = null; }
        }
        return sCiBaseClass;
    }

    /** 基类 CreativeInfo 字段的中文说明，未知字段返回空串。 */
    @NonNull
    private static String ciBaseFieldLabel(@NonNull String name) {
        // Gives a fixed description for each base field name in the dump; the empty string for an
        // unknown name tells the dump to print no label.
        switch (name) {
            case "E":  return "广告类型 AdType(BANNER/INTERSTITIAL/REWARD…)";
            case "F":  return "downstream_struct 素材结构 → creative_type ★提取";
            case "J":  return "video_url 素材视频直链 → creative_url ★提取";
            case "K":  return "zone_id 子平台广告位ID ★匹配";
            case "M":  return "app_package_name 被导量包名 → redirect_appid 兜底 ★提取";
            case "N":  return "追踪/上报事件URL集合(VAST: impression/click/complete/quartile 等；或 rtb iurl)";
            case "P":  return "素材资源/资产集合(图片/JS/CSS URL + native 文本资产 text:标题/副标题/CTA，HashSet)";
            case "Q":  return "投放 SDK 版本号";
            case "R":  return "过期时间 expirationTimestamp(java.sql.Timestamp，getter ab())";
            case "Y":  return "ad_id SafeDK内部素材ID = 本条在 J 表的 key(getter L())";
            case "aB": return "视频贴片类型/位置(如 preroll；仅视频素材)";
            case "aD": return "event_id 本次曝光事件ID";
            case "aE": return "ad_format_type 广告格式 ★匹配";
            case "aU": return "adUnitId 聚合ID(仅 AppLovin 自家写) ★匹配 tier0";
            case "aV": return "渲染对象短 hash(与 ai 里 o=…;hash 一致)";
            case "aW": return "渲染对象类名(com.inmobi.media.Ya/J7 等)";
            case "aX": return "ad_domain 广告主域名 ☆隐性映射(当前未启用)";
            case "aY": return "HashSet(6.12.8 起；6.8.0 这里曾是 adUnitId)";
            case "aZ": return "lastAccessTime 最近访问时间(long，getter ac())";
            case "aa": return "network/SDK 包名 ★匹配(BidMachine/Amazon 判定)";
            case "ab": return "prefetchTimestamp 预取时间戳(long) ★排序";
            case "ac": return "网络级 creative_id → creative_id_third ★提取+匹配";
            case "ad": return "click_url 点击链接 ★提取";
            case "ae": return "contentHashCode 内容哈希(getter S())";
            case "ah": return "匹配方式(exact_resource/exact_ad_object 等)";
            case "ai": return "匹配/调试串(记录匹配来源、时间、渲染对象)";
            case "ar": return "buyer_id 买方ID → dsp 兜底 ★提取";
            case "az": return "关联的广告 View(transient，预取期为 null)";
            case "bb": return "内部 bool(6.12.8 起；6.8.0 这里曾是 ad_domain String)";
            case "bf": return "预取标记+时间(尾部 |pre 表示预取)";
            default: return "";
        }
    }

    /** 网络名：子类名去掉 "CreativeInfo" 后缀，否则取 CI.aa。 */
    @NonNull
    private static String networkOfCi(@NonNull Object ci) {
        // "CreativeInfo" is 12 characters long, so a subclass named FooCreativeInfo gives Foo. The
        // base class itself, whose name is exactly 12 characters, falls through to field aa.
        String simpleName = ci.getClass().getSimpleName();
        if (simpleName.endsWith("CreativeInfo") && simpleName.length() > 12) {
            return simpleName.substring(0, simpleName.length() - 12);
        }
        String network = ciStr(ci, "aa");
        return TextUtils.isEmpty(network) ? "未知(基类CreativeInfo)" : network;
    }

    /**
     * 诊断用：打印一条 CI 的 key(ad_id)、网络及整条继承链上的全部非静态字段，字段值超过 300 字符截断。
     */
    private static void dumpCreativeInfoAllFields(@Nullable Object adId, @Nullable Object ci, @NonNull String tag) {
        try {
            // A null record is logged with its key and nothing else is read.
            if (ci == null) {
                log(tag, "║   ┃    · [字段DUMP] key(ad_id)=" + adId + "  ci=null");
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("║   ┃    · [字段DUMP] key(ad_id)=");
            sb.append(adId);
            sb.append("  网络=");
            sb.append(networkOfCi(ci));
            sb.append("  类=");
            sb.append(ci.getClass().getSimpleName());
            // Walks from the record's own class up to Object, excluding Object, so both subclass
            // and base fields are printed; static and synthetic fields are skipped.
            for (Class<?> c = ci.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                    String value;
                    try {
                        field.setAccessible(true);
                        Object raw = field.get(ci);
                        value = (raw == null) ? "null" : String.valueOf(raw);
                        // Example: a 1000-character value prints its first 300 characters followed
                        // by a note reading len=1000.
                        if (value.length() > 300) {
                            value = value.substring(0, 300) + "…(len=" + value.length() + ")";
                        }
                    } catch (Throwable t) {
                        // A field that cannot be read prints a placeholder naming the exception
                        // type, and the dump continues.
                        value = "<读取失败:" + t.getClass().getSimpleName() + ">";
                    }
                    String owner = c.getSimpleName();
                    String label;
                    // Labels from ciBaseFieldLabel apply only to fields declared on the class
                    // named exactly CreativeInfo; other classes ending in CreativeInfo get the
                    // fixed subclass label, and any other owner gets none.
                    if ("CreativeInfo".equals(owner)) {
                        label = ciBaseFieldLabel(field.getName());
                    } else if (owner.endsWith("CreativeInfo")) {
                        label = "子类自有字段(我们读基类,不读此)";
                    } else {
                        label = "";
                    }
                    sb.append("\n║   ┃        ");
                    sb.append(owner);
                    sb.append('.');
                    sb.append(field.getName());
                    // A labeled field shows its label in full-width parentheses; an unlabeled one
                    // prints only owner.field = value.
                    if (!label.isEmpty()) {
                        sb.append('（');
                        sb.append(label);
                        sb.append('）');
                    }
                    sb.append(" = ");
                    sb.append(value);
                }
            }
            // The whole record is logged as one message, with one line per field.
            log(tag, sb.toString());
        } catch (Throwable t) {
            log(tag, "║   ┃    · [字段DUMP] 失败：" + t.getClass().getSimpleName()
                + ": " + t.getMessage());
        }
    }
}

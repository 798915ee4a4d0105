/*
 * Finds, by reflection, the queued event in the StatsCollector singleton that belongs to a given
 * MaxAd, and turns its fields into a flat report map. The public fetch(adUnitId, upType) resolves
 * the MaxAd through AdHelper and calls fetch(maxAd, upType, useFallback). That method calls
 * fetch(MaxAd), which reads the singleton, finds its event Map, picks the newest matching event
 * and passes it to extractFields. Each failure along this path gives null rather than an
 * exception, and a null becomes either a CreativeInfoFetcher result or a map of default values
 * from buildReportMap. Nothing is cached between calls, so each call reads the collector again.
 */
package com.synovan.adapters;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.jh.utils.LogUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Applovin Bse
 */
public final class MaxBseFetcher {

    /**
     * Loaded with Class.forName in getStatsCollector; if the class is absent, the exception is
     * caught there and fetch(MaxAd) returns null at step 1.
     */
    private static final String SC_CLASS = "com.safedk.android.analytics.StatsCollector";
    /**
     * filterAndMatch keeps only map values that are instances of this class; if the class cannot
     * be loaded, the catch in filterAndMatch returns null.
     */
    private static final String BSE_CLASS = "com.safedk.android.analytics.events.BrandSafetyEvent";

    // BSE 反射字段 (来自 BrandSafetyEvent)
    private static final String FIELD_REDIRECT_URL = "m";
    private static final String FIELD_REDIRECT_REQ = "n";
    private static final String FIELD_REDIRECT_TYPE = "o";
    private static final String FIELD_REDIRECT_DATA = "bm";

    // 上报字段映射
    private static final String FIELD_CLICK_URL = "M";
    private static final String FIELD_NETWORK_NAME = "aA";
    private static final String FIELD_MAX_CREATIVE_ID = "aB";
    private static final String FIELD_DSP_NAME = "aC";
    /**
     * Read from each event and compared with MaxAd.getAdUnitId(); every candidate must match on
     * this field.
     */
    private static final String FIELD_AD_UNIT_ID = "S";
    /**
     * Compared with the MaxAd placement unless isNoThirdPartyPidNetwork is true, in which case any
     * value passes.
     */
    private static final String FIELD_THIRD_PARTY_PID = "U";     // = MaxAd.getNetworkPlacement()
    /**
     * Read as a long and used only to choose the newest of several matching events.
     */
    private static final String FIELD_TIMESTAMP = "G";
    // BSE 字段: O = Bundle
    private static final String FIELD_CI_BUNDLE = "O";
    // BSE 字段: bj = impressionLog ('||' 分隔多条, '|' 分隔子项, 第2项为 mck/bgr), 仅统计次数, 业务值来自 Bundle.video_url / app_package_name / downstream_struct
    private static final String FIELD_IMPRESSION_LOG = "bj";
    /**
     * log() puts this prefix on every message.
     */
    private static final String TAG = "MaxBseFetcher";


    /**
     * The class is used only through its static methods.
     */
    private MaxBseFetcher() {
    }

    // ========= 业务字段 + 反射入口 =========

    /**
     * 把业务字段组装成上报 HashMap; bf 为 null 时各字段取默认值.
     * 点击上报 (upType == 13) 额外带 ads_click_cnt / backend_count.
     */
    @NonNull
    private static HashMap<String, Object> buildReportMap(@Nullable BseBusinessFields bf, int upType) {
        // Every key is always present; with bf null each string value is whatever
        // AdHelper.nullSafeStr gives for null, and both counts are 0 when upType is 13.
        HashMap<String, Object> map = new HashMap<>();
        map.put("click_url", AdHelper.nullSafeStr(bf == null ? null : bf.clickUrl));

        // 转化
        map.put("creative_url", AdHelper.nullSafeStr(bf == null ? null : bf.creativeUrl));        // creative_url   -> Bundle.video_url
        map.put("creative_type", AdHelper.nullSafeStr(bf == null ? null : bf.creativeType));        // creative_type -> Bundle.downstream_struct
        map.put("redirect_appid", AdHelper.nullSafeStr(bf == null ? null : bf.redirectAppid));
        map.put("dsp", AdHelper.nullSafeStr(bf == null ? null : bf.dsp));
        map.put("redirect_type", AdHelper.nullSafeStr(bf == null ? null : bf.redirectType));

        // Only upType 13 adds the two counters, so other types get just the six string keys.
        if (upType == 13) {
            map.put("ads_click_cnt", bf == null ? 0 : bf.adsClickCnt);   // ads_click_cnt  -> BSE.bj -> mck (第2项统计次数)
            map.put("backend_count", bf == null ? 0 : bf.backendCount);  // backend_count  -> BSE.bj -> bgr (第2项统计次数)
        }

        log(map.toString());
        return map;
    }

    // ==================== 核心接口: 用 MaxAd 反查 BSE 并填充业务字段 ====================

    /**
     * 用 MaxAd 反查 BSE 并填充业务字段.
     * 仅做"MaxAd -> BseBusinessFields"映射, 不依赖 HashMap 缓存; 失败时返回 null.
     */
    @Nullable
    public static BseBusinessFields fetch(@NonNull MaxAd maxAd) {
        // Any reflective or runtime error is caught here, including one thrown by a MaxAd getter,
        // so callers only ever see a result or null.
        try {
            log("╔════════════════════ [fetch BSE for MaxAd | phase=" + maxAd + "] ════════════════════");
            log("║  ad_unit_id      = " + maxAd.getAdUnitId());
            log("║  creative_id     = " + maxAd.getCreativeId() + "  (MAX 级)");
            log("║  network         = " + maxAd.getNetworkName());
            log("║  network_pid     = " + maxAd.getNetworkPlacement());
            log("║  MaxAdFormat     = " + maxAd.getFormat());
            log("╚════════════════════════════════════════════════════════════════════════");

            // Step 1: null means the collector class or its static field "e" could not be read.
            Object sc = getStatsCollector();
            log("║  ▶ Step 1: StatsCollector = " + (sc == null ? "null" : sc.getClass().getSimpleName()));
            if (sc == null) {
                log("║  ✗ SafeDK 未启动或单例拿不到");
                return null;
            }

            // Step 2: the Map that holds queued events; an empty map leaves nothing to match.
            Map<?, ?> events = findEventsMap(sc);
            log("║  ▶ Step 2: events Map size = " + (events == null ? "(null)" : events.size()));
            if (events == null || events.isEmpty()) {
                log("║  ✗ 队列为空(BSE 未入队或已 flush)");
                return null;
            }

            // Step 3: picks at most one event, using the rules in filterAndMatch.
            BseHookEntity matched = filterAndMatch(events, maxAd);
            if (matched == null) {
                log("║  ✗ 未匹配到当前 MaxAd 对应的 BSE ");
                return null;
            }

            return extractFields(matched, maxAd);
        } catch (Throwable t) {
            log("✗ fetch FAILED: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        }
    }

    // ==================== 内部方法 ====================

    /**
     * 从多个数据源提取字段:
     * – 链 1: BSE 实例自身字段 (M/aC/bj)
     * – 链 2: BSE.O 的 Bundle 内字段
     */
    @NonNull
    private static BseBusinessFields extractFields(@NonNull BseHookEntity entity, @NonNull MaxAd maxAd) {
        // === 原始值(链1 = BSE 反射, 链2 = Bundle) ===
        String clickUrl = AdHelper.readStringFieldChain(entity.bse, FIELD_CLICK_URL);
        // Chain 1 reads the event object itself by field name; any of these values may be missing,
        // and the code below treats each one as possibly empty.
        String dspName = AdHelper.readStringFieldChain(entity.bse, FIELD_DSP_NAME);
        String impressionLog = AdHelper.readStringFieldChain(entity.bse, FIELD_IMPRESSION_LOG);
        // The Bundle is not null here because filterAndMatch skips events whose Bundle is null.
        Bundle bundle = entity.bundle;
        // 链 2: 所有 Bundle 读取收敛到本段
        String videoUrl = bundle.getString("video_url");              // -> creative_url (链2)
        String appPackageName = bundle.getString("app_package_name");          // -> redirect_appid (链2)
        String downstreamStruct = bundle.getString("downstream_struct");             // -> creative_type (链2)

        // Counts log segments by their second '|' item: "a|mck|x||b|bgr||c|mck" splits into
        // "a|mck|x", "b|bgr" and "c|mck", giving mckCount 2 and bgrCount 1.
        int mckCount = 0;
        int bgrCount = 0;
        if (!TextUtils.isEmpty(impressionLog)) {
            // The limit -1 keeps trailing empty segments; they contain no '|' and are dropped by
            // the check below.
            for (String segment : impressionLog.split("\\|\\|", -1)) {
                int p1 = segment.indexOf('|');
                // A segment without '|' has no second item and is not counted.
                if (p1 < 0) continue;
                int p2 = segment.indexOf('|', p1 + 1);
                // With no second '|', the item runs to the end of the segment, so "b|bgr" still
                // counts as bgr.
                String secondItem = (p2 < 0) ? segment.substring(p1 + 1) : segment.substring(p1 + 1, p2);
                if ("mck".equals(secondItem)) {
                    mckCount++;
                } else if ("bgr".equals(secondItem)) {
                    bgrCount++;
                }
            }
        }

        log("║");
        log("║  ── 原始字段(BSE 反射 + Bundle 读取) ──");
        log("║    M  (clickUrl)            = " + clickUrl);
        log("║    aC (dspName)             = " + dspName);
        log("║    bj (impressionLog)       = " + impressionLog);
        log("║    Bundle.video_url         = " + videoUrl);
        log("║    Bundle.app_package_name  = " + appPackageName);
        log("║    Bundle.downstream_struct = " + downstreamStruct);
        log("║    impressionLog.mck count  = " + mckCount);
        log("║    impressionLog.bgr count  = " + bgrCount);

        // === 业务字段(最终输出) ===
        BseBusinessFields bf = new BseBusinessFields();

        // click_url: 链1=M
        bf.clickUrl = clickUrl;
        // dsp: 优先 MaxAd.getDspName(), 否则链1=aC
        bf.dsp = !TextUtils.isEmpty(maxAd.getDspName()) ? maxAd.getDspName() :(!TextUtils.isEmpty(dspName) ? dspName : null);
        // redirect_appid: 链1=clickUrl->适配, 链2=appPackageName
        String playStorePkg = AdHelper.extractPlayStorePackage(clickUrl);
        // A Play Store package parsed from the click URL takes priority, and the Bundle's
        // app_package_name is used only when that parse gives an empty value.
        bf.redirectAppid = !TextUtils.isEmpty(playStorePkg) ? playStorePkg : appPackageName;
        // creative_type: 链2=downstream_struct
        bf.creativeType = downstreamStruct;
        // creative_url: 链2=video_url
        bf.creativeUrl = videoUrl;
        // ads_click_cnt: 链1=bj -> mck (已统计计算完成)
        bf.adsClickCnt = mckCount;
        // backend_count: 链1=bj -> bgr (已统计计算完成)
        bf.backendCount = bgrCount;
        // redirect_type: 链1=clickUrl -> 转map
        bf.redirectType = AdHelper.mapRedirectType(clickUrl);

        // This overrides the type mapped from the URL: when an app id was found the type is forced
        // to "1"; when none was found, redirectAppid becomes the click URL's host and the mapped
        // type is kept.
        if (TextUtils.isEmpty(bf.redirectAppid)) {
            bf.redirectAppid = AdHelper.getHttpHost(clickUrl);
        } else {
            bf.redirectType = "1";
        }

        // creative_id_third:
        bf.creativeIdThird = maxAd.getCreativeId();


        // === 各字段截取 ===
        bf.clickUrl = AdHelper.clip(bf.clickUrl);
        // The string fields are clipped before output; the two counts are not changed.
        bf.creativeIdThird = AdHelper.clip(bf.creativeIdThird);
        bf.dsp = AdHelper.clip(bf.dsp);
        bf.redirectAppid = AdHelper.clip(bf.redirectAppid);
        bf.creativeUrl = AdHelper.clip(bf.creativeUrl);

        bf.redirectType = AdHelper.clip(bf.redirectType);
        bf.creativeType = AdHelper.clip(bf.creativeType);

        log("║");
        log("║  ── 业务字段(最终输出) ──");
        log("║    click_url        = " + bf.clickUrl);
        log("║    dsp              = " + bf.dsp);
        log("║    redirect_appid   = " + bf.redirectAppid);
        log("║    creative_type    = " + bf.creativeType);
        log("║    creative_url     = " + bf.creativeUrl);
        log("║    ads_click_cnt    = " + bf.adsClickCnt);
        log("║    backend_count    = " + bf.backendCount);
        log("║    redirect_type    = " + bf.redirectType);
        return bf;
    }

    /**
     * 遍历 events Map, 强匹配 (ad_unit_id + network_pid) + 按 G 取最新,
     * 返回纯 Entity(maxAd + bundle + bse), 业务字段提取由调用方完成
     */
    @Nullable
    private static BseHookEntity filterAndMatch(@NonNull Map<?, ?> events, @NonNull MaxAd maxAd) {
        // Any exception, for example from the event class failing to load, ends here with null.
        try {
            Class<?> bseClass = Class.forName(BSE_CLASS);
            String maxUnitId = maxAd.getAdUnitId();
            String maxNetworkPid = maxAd.getNetworkPlacement();

            // By operator precedence this means an empty unit id, or an empty placement on a
            // network that is not exempt; an empty placement alone is accepted for exempt
            // networks.
            if (TextUtils.isEmpty(maxUnitId)
                    || TextUtils.isEmpty(maxNetworkPid) && !isNoThirdPartyPidNetwork(maxAd)) {
                log("║   ✗ 跳过匹配: MaxAd.adUnitId(" + maxUnitId
                        + ") / networkPlacement(" + maxNetworkPid + ") 任一未配置");
                return null;
            }
            log("║   ──── Step 3: 遍历 " + events.size() + " 条事件 ────");
            log("║   ──── 强匹配规则: BSE.S==[" + maxUnitId
                    + "] AND BSE.U==[" + maxNetworkPid + "] ────");
            BseHookEntity pick = null;
            // Starting at Long.MIN_VALUE lets the first qualifying event win as long as its
            // timestamp is above that minimum.
            long pickTs = Long.MIN_VALUE;
            // Only the map values are examined; the keys are ignored.
            for (Map.Entry<?, ?> e : events.entrySet()) {
                Object evt = e.getValue();
                if (!bseClass.isInstance(evt)) {
                    log("║     · skip non-BSE: "
                            + (evt == null ? "null" : evt.getClass().getSimpleName()));
                    continue;
                }

                String evUnitId = AdHelper.readStringFieldChain(evt, FIELD_AD_UNIT_ID);
                String evNetPid = AdHelper.readStringFieldChain(evt, FIELD_THIRD_PARTY_PID);
                long evTs = AdHelper.readLongFieldChain(evt, FIELD_TIMESTAMP);

                boolean unitMatched = maxUnitId.equals(evUnitId);
                // For exempt networks every U value passes, so field S alone decides the match.
                boolean pidMatched = isNoThirdPartyPidNetwork(maxAd) || TextUtils.equals(maxNetworkPid, evNetPid);
                if (!unitMatched || !pidMatched) {
                    continue;
                }
                Bundle evBundle = AdHelper.readBundleField(evt, FIELD_CI_BUNDLE);

                // Skipping matches that have no Bundle is what allows extractFields to read the
                // Bundle without a null check.
                if (evBundle == null) {
                    log("║     ⚠ S/U 命中但 BSE.O 为空, 视为 hook 失败, 跳过本条 evUnitId "
                            + evUnitId + " evNetPid " + evNetPid + " evTs " + evTs);
                    continue;
                }

                // The strict > keeps the first of two equal timestamps in map iteration order; for
                // times 5, 9, 9 the first 9 is picked.
                if (evTs > pickTs) {
                    pickTs = evTs;
                    pick = new BseHookEntity(maxAd, evBundle, evt);
                }
            }

            if (pick != null) {
                log("║   ──── ✓ 按 G 取最新 ts=" + pickTs + ") ──── " + pick);
            } else {
                log("║   ──── ✗ 无 BSE 满足强匹配规则 ────");
            }
            return pick;
        } catch (Throwable t) {
            log("║   ✗ filterAndMatch FAILED: " + t.getMessage());
            return null;
        }
    }

    /**
     * 走 StatsCollector 父类链找事件 Map: 优先名为 "f" 的 Map 字段, 否则取第一个 Map 字段
     */
    @Nullable
    private static Map<?, ?> findEventsMap(@NonNull Object sc) {
        // Walks from the runtime class up to, but not including, Object. A Map in a field named
        // "f" is returned at once; otherwise the first Map value read (subclass fields before
        // superclass ones) is returned, or null if there is none.
        Map<?, ?> fallbackMap = null;
        for (Class<?> c = sc.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // The declared type is checked first, so fields that are not Maps are never read.
                if (!Map.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(sc);
                    // A null field value fails instanceof and is skipped, so the search goes on.
                    if (v instanceof Map) {
                        Map<?, ?> m = (Map<?, ?>) v;
                        if ("f".equals(f.getName())) return m;
                        if (fallbackMap == null) fallbackMap = m;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return fallbackMap;
    }

    @Nullable
    private static Object getStatsCollector() {
        // Passing null as the instance to f.get works only for a static field; any error,
        // including a missing class or field, returns null.
        try {
            Class<?> scClass = Class.forName(SC_CLASS);
            Field f = scClass.getDeclaredField("e");
            f.setAccessible(true);
            return f.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 不校验三方 network_pid 的网络 (BidMachine / Amazon)
     */
    private static boolean isNoThirdPartyPidNetwork(@NonNull MaxAd maxAd) {
        // BidMachine must match exactly and case-sensitively; the other network matches on a
        // lowercase substring. A null name returns false for both tests.
        String networkName = maxAd.getNetworkName();
        return TextUtils.equals(networkName, "BidMachine")
                || (networkName != null && networkName.toLowerCase().contains("amazon"));
    }

    /**
     * Every message goes through LogUtil.LogDByDebug with the TAG prefix.
     */
    private static void log(String s) {
        LogUtil.LogDByDebug(TAG + " | " + s);
    }

    // ============================================================
    // ===================== 数据容器 =============================
    // ============================================================

    /**
     * 业务字段容器 —— 对应上报 HashMap 的字段.
     * 字段值来自 BSE 反射/Bundle 或二次计算.
     */
    public static final class BseBusinessFields {
        /**
         * 广告点击链接
         */
        @Nullable
        public String clickUrl;

        /**
         * 三方素材 id
         */
        @Nullable
        public String creativeIdThird;

        /**
         * DSP 平台
         */
        @Nullable
        public String dsp;
        /**
         * 跳转目标 AppID
         */
        @Nullable
        public String redirectAppid;

        /**
         * 素材地址
         */
        @Nullable
        public String creativeUrl;
        /**
         * impressionLog 第2项出现'mck'的数量总和
         */
        public int adsClickCnt;
        /**
         * impressionLog 第2项出现'bgr'的数量总和
         */
        public int backendCount;

        /**
         * 跳转类型
         */

        public String redirectType;

        /**
         * Set from the Bundle's downstream_struct value and then clipped.
         */
        public String creativeType;

        @Override
        public String toString() {
            // Labels each value with its snake_case report key; creative_id_third is printed here
            // but is not put into the map by buildReportMap.
            return "BseBusinessFields{"
                    + "click_url=" + clickUrl
                    + ", creative_id_third=" + creativeIdThird
                    + ", dsp=" + dsp
                    + ", redirect_appid=" + redirectAppid
                    + ", creative_type=" + creativeType
                    + ", creative_url=" + creativeUrl
                    + ", ads_click_cnt=" + adsClickCnt
                    + ", backend_count=" + backendCount
                    + ", redirect_type=" + redirectType
                    + '}';
        }
    }

    /**
     * BSE 钩子捕获的"数据本体" POJO
     */
    public static final class BseHookEntity {

        /**
         * 本次匹配所用的 MaxAd.
         */
        @Nullable
        private MaxAd maxAd;

        /**
         * BSE.O 中读出的 Bundle.
         */
        @Nullable
        private Bundle bundle;

        /**
         * The raw event object; extractFields reads its fields by name through AdHelper.
         */
        @Nullable
        private Object bse;

        /**
         * filterAndMatch passes the MaxAd being matched, a non-null Bundle and the event.
         */
        public BseHookEntity(@Nullable MaxAd maxAd,
                             @Nullable Bundle bundle,
                             @Nullable Object bse) {
            this.maxAd = maxAd;
            this.bundle = bundle;
            this.bse = bse;
        }

        private BseHookEntity() {
        }

        @Nullable
        public Object getBse() {
            return bse;
        }

        @Nullable
        public Bundle getBundle() {
            return bundle;
        }

        @Nullable
        public MaxAd getMaxAd() {
            return maxAd;
        }

        public void setBse(@Nullable Object bse) {
            this.bse = bse;
        }

        public void setBundle(@Nullable Bundle bundle) {
            this.bundle = bundle;
        }

        public void setMaxAd(@Nullable MaxAd maxAd) {
            this.maxAd = maxAd;
        }

        @Override
        public String toString() {
            // The event is shown as its simple class name plus identity hash, which tells separate
            // events apart without calling the event's own toString.
            return "BseHookEntity{"
                    + "maxAd=" + (maxAd == null ? "null"
                    : ("{unit=" + maxAd.getAdUnitId()
                    + ", net=" + maxAd.getNetworkName()
                    + ", pid=" + maxAd.getNetworkPlacement()
                    + ", cid=" + maxAd.getCreativeId() + "}"))
                    + ", bundle=" + (bundle == null ? "null"
                    : ("size=" + bundle.size() + ":" + bundle))
                    + ", bse=" + (bse == null ? "null"
                    : (bse.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(bse))))
                    + '}';
        }
    }

    // ============================================================
    // ===================== 对外入口：与 CreativeInfoFetcher 一致 =============================
    // ============================================================

    /**
     * 按聚合 ID 取已注册的 MaxAd 并拉取上报字段; 未注册时返回默认值.
     * @param adUnitId 聚合 ID
     * @param upType   上报类型 (13 时附加点击字段)
     */
    @NonNull
    public static HashMap<String, Object> fetch(@Nullable String adUnitId, int upType) {
        // When no MaxAd is registered for this id, a default map is built without reading the
        // collector.
        MaxAd maxAd = AdHelper.getMaxAd(adUnitId);
        if (maxAd == null) {
            log(">>> [BSE fetch(unitId, upType)] 聚合ID="
                    + adUnitId + " 未注册 MaxAd，回传默认值");
            return buildReportMap(null, upType);
        }
        // Passes true, so a missing event makes CreativeInfoFetcher produce the result.
        return fetch(maxAd, upType, true);
    }

    /** 已有 MaxAd 时直接拉取; BSE 取不到且 useFallback 为 true 时降级到 CreativeInfoFetcher */
    @NonNull
    static HashMap<String, Object> fetch(@NonNull MaxAd maxAd, int upType, boolean useFallback) {
        log(">>> >>> >>> [BSE fetch(ad, upType)] upType = "
                + upType + " <<< <<< <<<");
        BseBusinessFields bf = null;
        try {
            bf = MaxBseFetcher.fetch(maxAd);
        } catch (Throwable ignored) {
            // fetch(MaxAd) 自身已自吞异常, 这里兜底防一手
        }
        // Without a BSE, the result comes from CreativeInfoFetcher only when useFallback is true. It
        // is called with false, so it cannot hand control back. With useFallback false, the default
        // map is returned.
        if (bf == null) {
            // BSE 取不到 → 降级走 CreativeInfoFetcher, 其内部不再回调降级.
            if (useFallback) {
                return CreativeInfoFetcher.fetch(maxAd, upType, false);
            }
            return buildReportMap(null, upType);
        }
        // A found event is reported with its extracted values; any that are still null go through
        // nullSafeStr in buildReportMap.
        return buildReportMap(bf, upType);
    }
}

/*
 * Loads and shows an AppLovin MAX app-open ad as a hot splash, and reports its requests, bids and
 * revenue. startRequestAd checks the activity, takes the ad unit id and resets per-request state,
 * then starts SDK init. A successful init calls loadAd, which rebuilds the MaxAppOpenAd and
 * attaches the listeners. onAdLoaded sets ecpm, resolves the child placement and virtual ids, and
 * fills extraReportParameter and the report flags before telling the base class. startShowAd shows
 * the ad on the UI thread, and the revenue listener reports prices at once plus a purchase report
 * two seconds later.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.common.common.utils.AdMathUtils;
import com.jh.bean.MaxPriceBean;
import com.jh.report.AdReportManager;
import com.jh.utils.ApplovinExchangeUtils;
import com.jh.utils.MaxBiddingReportHelper;
import com.jh.utils.MaxPriceCalculator;
import com.jh.utils.PurchaseReporter;

import config.AdConfigHolder;
import config.AdNetworkConfig;
import com.synovan.adapters.AdPlatformConfig;
import app.facade.AdReportHub;
import options.AdExtraConfig;

import java.util.HashMap;

public class MaxHotSplashAdapter extends SplashAdapterBase {
    public final static int ADPLAT_ID = 760;
    public final static int ADPLAT_C2S_ID = 859;
    private static final String TAG = "------Max HotSplash ";
    private MaxAppOpenAd mMaxAppOpenAd;
    private String mPid;
    /**
     * Virtual id mapping for the network that filled the ad, resolved in onAdLoaded from
     * childPlacementId; it may be null, and setBidPlatformId then turns bidding reports off.
     */
    private AdNetworkConfig mVirIds = null;
    /**
     * Revenue of the current load, reset to 0 in loadAd and possibly raised to the floor by
     * isErrorMetaPrice; getSDKPrice and the bidding success notification read it.
     */
    private double ecpm = 0.0;

    /**
     * Set on each successful load and read by startShowAd when it saves the bidding price; it is
     * null until the first load.
     */
    private String childPlacementId;
    /**
     * Filled only when a load's price was filtered (a low Meta bid or a non-positive revenue) and
     * cleared at every request, so getAdNetworkName is usually empty.
     */
    private String adNetWorkName = "";
    /**
     * Last non-null network name from a load; unlike adNetWorkName it is never cleared between
     * requests.
     */
    private String loadNetWorkName = "";

    /**
     * Sub-platform report fields, cleared at the start of each request and filled by
     * setBidPlatformId or setWFPlatformId.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();

    public MaxHotSplashAdapter(ViewGroup viewGroup, Context context, AdPlatformConfig adPlatformConfig, AdConfigHolder adConfigBase, AdExtraConfig extraConfig) {
        super(viewGroup, context, adPlatformConfig, adConfigBase, extraConfig);
    }

    /**
     * Raises ecpm to the bid or waterfall floor and returns true only for a Facebook fill priced
     * below that floor. For example, with a floor of 5.0 and revenue of 2.0, Facebook gives ecpm
     * 5.0 and true, while another network leaves ecpm at 2.0 and returns false.
     */
    private boolean isErrorMetaPrice(String networkName) {
        double price = getBidOrWfFloorPrice();
        if (ecpm < price && "Facebook".equalsIgnoreCase(networkName)) { // 过滤对Meta过低出价
            ecpm = price;
            return true;
        }
        return false;
    }

    private void loadAd() {
        // Destroys the previous ad before creating a new one, so the adapter holds a single
        // instance with the current listeners.
        if (mMaxAppOpenAd != null) {
            mMaxAppOpenAd.destroy();
            mMaxAppOpenAd = null;
        }

        // Clears the last load's price so a failed load cannot report a stale ecpm.
        ecpm = 0.0;
        mMaxAppOpenAd = new MaxAppOpenAd(mPid);
        mMaxAppOpenAd.setListener(maxAdListener);
        mMaxAppOpenAd.setRevenueListener(maxAdRevenueListener);

        // Bidding reports child and union bid requests here. The waterfall reports only the union
        // request now, and its plain request report waits for the load result in setWFPlatformId
        // or onAdLoadFailed.
        if (isBidding()) {
            reportChildBidRequest();
            reportUnionBidRequest();
        } else {
            reportUnionRequest();
        }
        // The creative id stored here is later read by revenue reporting and by the delayed
        // purchase report.
        mMaxAppOpenAd.setAdReviewListener(new MaxAdReviewListener() {
            @Override
            public void onCreativeIdGenerated(@NonNull String creativeId, @NonNull MaxAd maxAd) {
                log("creativeId:" + creativeId);
                setCreativeId(creativeId);
            }
        });
        // The floor goes onto the ad object before loadAd so that it applies to this request.
        backFloorPriceToMax(mMaxAppOpenAd);
        mMaxAppOpenAd.loadAd();
        setRotaRequestTime();
    }

    public void backFloorPriceToMax(MaxAppOpenAd maxAppOpenAd) {
        // The floor is pushed only when the custom parameter SetMaxIdPrice equals "1"; a missing
        // parameter defaults to "0" and does nothing.
        String setMaxIdPrice = AdMathUtils.toStringOrDefault(adzConfig.customParams.get("SetMaxIdPrice"), "0");
        if (TextUtils.equals(setMaxIdPrice, "1")) {
            MaxFloorPriceHelper.setHotSplashBackFloorPriceToMax(maxAppOpenAd, getBidOrWfFloorPrice());
        }
    }

    private MaxAdListener maxAdListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            // Callbacks after a timeout, or after the activity is finishing, are dropped without
            // notifying the base class.
            if (isTimeOut) return;
            if (ctx == null || ((Activity) ctx).isFinishing()) return;
            log("onAdLoaded ");
            AdReportHub.getInstance().recordAd(ad);
            // A null network name becomes "", so the name checks and placement lookups below
            // receive an empty string rather than null.
            String adNetworkName = "";
            if (ad.getNetworkName() != null) {
                adNetworkName = ad.getNetworkName();
                loadNetWorkName = ad.getNetworkName();
            }
            log("mSplashLoadName: " + adNetworkName);

            childPlacementId = MaxBiddingReportHelper.getInstance().getMaxBiddingReportPid(adNetworkName, ad.getNetworkPlacement(), adzConfig, mPid, isBidding());
            mVirIds = MaxBiddingReportHelper.getInstance().getMaxVirIdsByUnitid(childPlacementId, mPid);

            ecpm = ad.getRevenue();
            // isErrorMetaPrice sits left of the ||, so it runs on every load and may adjust ecpm
            // first. A revenue of 0 from a non-Facebook network fails the first test but passes
            // ecpm <= 0, so the filled value is still reported, with the raw revenue.
            if (isErrorMetaPrice(adNetworkName) || ecpm <= 0) {
                reportFilledValueEvent(adNetworkName, childPlacementId, ad.getRevenue());
                adNetWorkName = adNetworkName;
            }

            // Bidding passes the possibly floor-adjusted ecpm to the success notifications, while
            // the waterfall notifies without a price.
            if (isBidding()) {
                setBidPlatformId(adNetworkName);
                notifyRequestAdSuccess(ecpm);
                reportUnionBidRequestSuccess(ecpm);
            } else {
                setWFPlatformId(adNetworkName);
                notifyRequestAdSuccess();
            }
            // Second-price data is computed from the raw ad revenue, not from the adjusted ecpm.
            MaxPriceBean maxPriceBean = MaxPriceCalculator.getInstance().getMaxPriceBean(ad, adzConfig, isBidding(), getMaxPricePlatId(mVirIds), getMaxPriceAdzPlat(mVirIds), ad.getRevenue());
            setMaxPriceSuccessPlat(maxPriceBean.getMaxPriceSuccessPlat());
            setSecondPriceMax(maxPriceBean.getSecondBidPrice(), maxPriceBean.getSecondBidPriceBackUp(), maxPriceBean.getPriceAdzPlat());
            reportMaxBidPriceRequestSuccess(maxPriceBean.getMaxPriceSuccessPlat(), childPlacementId, mPid);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            if (isTimeOut) return;
            if (ctx == null || ((Activity) ctx).isFinishing()) return;
            log("onAdLoadFailed: errorCode: " + error.getCode() + " errorMsg: " + error.getMessage());

            // The waterfall's request report, deferred from loadAd, is made here on failure;
            // bidding already reported its bid requests when loading.
            if (!isBidding()) {
                reportRequestAd();
            }
            notifyRequestAdFail(error.getCode(), error.getMessage());
        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            AdReportHub.getInstance().recordAd(maxAd);
            log("onAdLoadFailed： errorCode: " + maxError.getCode() + " errorMsg: " + maxError.getMessage());
            // The failure is flagged as the main platform's when the network is AppLovin or the
            // AppLovin exchange.
            setShowFailMainPlat(ApplovinExchangeUtils.isMaxApplovin(maxAd.getNetworkName()) || ApplovinExchangeUtils.isMaxApplovinExchange(maxAd.getNetworkName()));
            notifyShowAdError(maxError.getCode(), maxError.getMessage());
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            log("onAdDisplayed: ");
            AdReportHub.getInstance().recordAd(ad);
            notifyShowAd();
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            log("onAdClicked: ");
            AdReportHub.getInstance().recordAd(ad);
            notifyClickAd();
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            log("onAdHidden: ");
            AdReportHub.getInstance().recordAd(ad);
            notifyCloseAd();
        }
    };

    private MaxAdRevenueListener maxAdRevenueListener = new MaxAdRevenueListener() {
        @Override
        public void onAdRevenuePaid(MaxAd maxAd) {
            AdReportHub.getInstance().recordAd(maxAd);
            log("onAdRevenuePaid " + maxAd);
            if (maxAd != null) {
                String adNetworkName = maxAd.getNetworkName();
                boolean maxMainNetWorkName = ApplovinExchangeUtils.isMaxMainNetWorkName(adNetworkName);
                // Whether a purchase may be reported comes from the price filter map for the
                // platform matched by network name.
                boolean canReportPurchase = MaxPriceCalculator.canReportPurchase(maxAd.getRevenue(), MaxPriceCalculator.getAdzPlatByName(adNetworkName), adzConfig.priceFilterMap);
                String reportUnitId = ReportPidResolver.getReportPid(maxAd, adzConfig, isBidding());

                if (canReportPurchase && maxAd.getRevenue() > 0) {
                    // Revenue is scaled to millionths before formatting, so 0.0025 becomes 2500.
                    String revenue = AdMathUtils.doubleToString(maxAd.getRevenue() * 1E06);
                    // Main MAX networks report through the adapter, and others through
                    // AdReportManager under the resolved report unit id. The union price is
                    // reported in both cases, but only when the filter allows it and revenue is
                    // positive.
                    if (maxMainNetWorkName) {
                        reportAdvPrice(revenue, 1);
                    } else {
                        AdReportManager.getInstance().reportPrice(reportUnitId, revenue, mPid, creativeId);
                    }
                    reportUnionAdvPrice(revenue);
                }
                // The revenue report is built even when purchase reporting is blocked; the flag
                // goes along to reportMaxValue.
                PurchaseReporter.AdRevenueReport revenueReport = new PurchaseReporter.AdRevenueReport(maxAd.getRevenue(), adPlatConfig.platId, adzConfig.adzCode, adNetworkName);
                revenueReport.setPrecisionTypeStr(maxAd.getRevenuePrecision());
                String adCreativeId = maxAd.getCreativeId();
                if (adCreativeId != null) {
                    revenueReport.setCreativeId(adCreativeId);
                }
                reportMaxValue(revenueReport, maxMainNetWorkName, reportUnitId, canReportPurchase);
            }
        }
    };

    /**
     * Posts the purchase report to the main looper after 2000 ms. The creative ids and second
     * prices are read when the runnable runs, so they reflect the state at that moment rather than
     * at the revenue callback.
     */
    private void reportMaxValue(PurchaseReporter.AdRevenueReport purchaseReport, boolean maxMainNetWorkName, String reportUnitId, boolean canReportPurchase) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                purchaseReport.setCreativeIdPrimary(creativeId);
                purchaseReport.setRotaMessage(adzConfig.setId, adzConfig.flowGroupId, adzConfig.rotaId);
                purchaseReport.setSecond_price_max(getMaxSecondPrice());
                purchaseReport.setSecond_price_backup(getMaxSecondPriceBackUp());
                // 配置是否使用适配器的
                if (maxMainNetWorkName) {
                    purchaseReport.setCreativeIdSdk(creativeId);
                } else {
                    purchaseReport.setCreativeIdSdk(AdReportManager.getInstance().getCreativeId(reportUnitId));
                }
                PurchaseReporter.getInstance().reportMaxAppPurchase(purchaseReport, canReportPurchase);
            }
        }, 2 * 1000);
    }

    /**
     * AppLovin itself only enables data reporting, and the exchange adds the exchange platform id.
     * Any other network disables data reporting and, when a virtual id mapping exists, adds its
     * ids and enables bidding reports only when its bidding field is 1.
     */
    private void setBidPlatformId(String adNetworkName) {
        if (ApplovinExchangeUtils.isMaxApplovin(adNetworkName)) {
            canReportData = true;
        } else if (ApplovinExchangeUtils.isMaxApplovinExchange(adNetworkName)) {
            extraReportParameter.put("platformId", getMaxExchangePlatId());
            extraReportParameter.put("isSubPlat", 3);
            extraReportParameter.put("pPlatId", adPlatConfig.platId);
            canReportData = true;
        } else {
            canReportData = false;
            // Without a mapping, no sub-platform fields are added and bidding reports stay off.
            if (mVirIds == null) {
                canReportBidding = false;
                return;
            }
            if (mVirIds.bidding == 1) {
                canReportBidding = true;
            } else {
                canReportBidding = false;
            }
            extraReportParameter.put("platformId", mVirIds.platformId);
            extraReportParameter.put("adzPlat", mVirIds.adzPlat);
            extraReportParameter.put("adIdVals", mVirIds.virId);
            extraReportParameter.put("isSubPlat", 3);
            extraReportParameter.put("pPlatId", adPlatConfig.platId);
        }
    }

    /**
     * In waterfall mode, only AppLovin and the exchange enable data reporting and make the
     * deferred request report; other networks make no request report on success.
     */
    private void setWFPlatformId(String adNetworkName) {
        if (ApplovinExchangeUtils.isMaxApplovin(adNetworkName)) {
            canReportData = true;
            reportRequestAd();
        } else if (ApplovinExchangeUtils.isMaxApplovinExchange(adNetworkName)) {
            canReportData = true;
            extraReportParameter.put("platformId", getMaxExchangePlatId());
            extraReportParameter.put("isSubPlat", 3);
            extraReportParameter.put("pPlatId", adPlatConfig.platId);
            reportRequestAd();
        } else {
            canReportData = false;
        }
    }

    @Override
    public Integer getMaxExchangePlatId() {
        // The exchange platform id switches between two fixed values depending on whether the
        // adapter is in bidding mode.
        return isBidding() ? 871 : 805;
    }

    @Override
    public double getSDKPrice() {
        return ecpm;
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    @Override
    public HashMap<String, Object> getExtraCreativeInfo(int platformId) {
        HashMap<String, Object> extras = new HashMap<>();
        AdReportHub.getInstance().fillCreativeInfo(extras, mPid, platformId);
        // An empty result is returned as null rather than as an empty map.
        return extras.isEmpty() ? null : extras;
    }

    @Override
    public String getLoadNetWorkName() {
        return loadNetWorkName;
    }

    @Override
    protected String getAdNetworkName() {
        return adNetWorkName;
    }

    @Override
    protected int getMediationType() {
        return 3;
    }

    /**
     * The body is empty, so every log call in this class has no effect.
     */
    private void log(String msg) {
    }

    @Override
    public void startShowAd() {
        log("startShowAd ");
        // The bidding price is saved under childPlacementId before the show is posted, so it is
        // recorded even if the ad is not ready.
        AdReportManager.getInstance().saveBiddingPrice(childPlacementId, getAdPrice(), getLosePrice(), getLosePlat());
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Readiness is rechecked on the UI thread, and showAd is skipped if the ad is no
                // longer ready.
                if (isLoaded()) {
                    mMaxAppOpenAd.showAd();
                }
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return mMaxAppOpenAd != null && mMaxAppOpenAd.isReady();
    }

    @Override
    public void requestTimeOut() {
        log("requestTimeOut");
    }

    @Override
    public boolean startRequestAd() {
        if (ctx == null || ((Activity) ctx).isFinishing()) return false;
        // Drops fields from the previous fill so they cannot be reported with this request.
        if (extraReportParameter.size() > 0) {
            extraReportParameter.clear();
        }
        // Only the first comma-separated id is used. An input of "," splits to an empty array and
        // is rejected by the length check, while "" gives [""] and is rejected by the empty-pid
        // check.
        String adIdVals[] = adPlatConfig.adIdVals.split(",");
        if (adIdVals.length < 1) {
            return false;
        }
        mPid = adIdVals[0];
        log("广告开始 pid : " + mPid);
        if (TextUtils.isEmpty(mPid)) {
            return false;
        }
        adNetWorkName = "";
        setCreativeId("");
        // The request is refused when the SDK manager does not allow initialization at request
        // time.
        if (!AppLovinSdkManager.getInstance().InitAtRequest()) {
            return false;
        }
        AppLovinSdkManager.getInstance().setMediationProvider("max");
        AppLovinSdkManager.getInstance().initSDK(ctx, "", new BaseSdkAdapter.InitCallback() {
            @Override
            public void onInitSucceed(Object o) {
                // Init may finish after the activity has started finishing, so this rechecks it
                // before loading.
                if (ctx == null || ((Activity) ctx).isFinishing()) return;
                log("onInitSucceed");
                loadAd();
            }

            @Override
            public void onInitFail(Object o) {
                notifyRequestAdFail(-999, "init fail");
            }
        });
        // true only means SDK init was started. The load itself begins in onInitSucceed, and an
        // init failure is reported as a request failure.
        return true;
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
    }

}

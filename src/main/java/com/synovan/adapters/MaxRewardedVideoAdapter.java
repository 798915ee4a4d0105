/*
 * Adapts an AppLovin MAX rewarded video ad unit to the adapter base. startRequestAd initializes
 * the SDK, then either reuses an instance parked in MaxAdStore or calls loadAd to create and load
 * a fresh MaxRewardedAd. Load results arrive through rewardedAdListener, and notifyAdLoad waits
 * 500 ms on the main thread before it resolves the serving network, virtual IDs and prices.
 * Revenue callbacks go through revenueListener, which reports prices at once and posts a fuller
 * revenue report 2 seconds later. When a request times out while loading, requestC2STimeOut stores
 * the pending instance in MaxAdStore under the ad unit ID, so a later request for the same unit
 * can take it over in onInitSucceed.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adv.core.AdsManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.common.common.utils.AdMathUtils;
import com.jh.bean.MaxPriceBean;
import com.jh.report.AdReportManager;
import com.jh.utils.ApplovinExchangeUtils;
import com.jh.utils.MaxBiddingReportHelper;
import com.jh.utils.MaxPriceCalculator;
import com.jh.utils.PurchaseReporter;
import com.jh.utils.PurchaseReporter.AdRevenueReport;

import com.synovan.adapters.AdAdzConfig;
import config.AdSourceSettings;
import com.synovan.adapters.VirtualIdInfo;
import explore.CustomExploreReport;
import app.facade.AdReportHub;
import listener.AdCallback;

import java.util.HashMap;
import java.util.UUID;

public class MaxRewardedVideoAdapter extends VideoAdapterBase {

    /**
     * Resolved in notifyAdLoad from the child placement and stays null until then;
     * setBidPlatformId turns bidding reports off while it is null.
     */
    private VirtualIdInfo mVirIds = null;
    /**
     * Reset to 0 in loadAd and set from the ad's revenue in notifyAdLoad; isErrorMetaPrice may
     * raise it to floorPrice.
     */
    private double ecpm = 0;
    /**
     * First comma-separated entry of adIdVals, used both as the MAX ad unit ID and as the
     * MaxAdStore key.
     */
    private String mPid;
    /**
     * Set in notifyAdLoad; startShowAd passes it to saveBiddingPrice, so it is still null if a
     * show starts before that delayed step has run.
     */
    private String childPlacementId;
    public static final int ADPLAT_C2S_ID = 859;
    /**
     * Set true only in loadAd and not cleared in this class; requestC2STimeOut caches an instance
     * only when it is true.
     */
    private boolean isStartLoad;
    private MaxRewardedAd rewardedAd;
    /**
     * Cleared at the start of each request and refilled by setBidPlatformId once the serving
     * network is known.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();
    private String adNetWorkName = "";
    private String loadNetWorkName="";
    private String mediationUniqueId;//Max当次请求的唯一id
    private MaxAdReviewListener maxCreativeIdListener;
    private boolean isCacheInstance;

    public MaxRewardedVideoAdapter(Context ctx, AdSourceSettings sdkCfg, AdAdzConfig adPlatConfig, AdCallback listener) {
        super(ctx, sdkCfg, adPlatConfig, listener);
    }

    @Override
    protected int getMediationType() {
        return 3;
    }

    private void log(String msg) {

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
    protected VirtualIdInfo getAdNetworkConfig() {
        return mVirIds;
    }

    @Override
    public boolean startRequestAd() {
        // Drops keys from an earlier load, so that platform IDs from a previous network do not
        // carry into this request's reports.
        if (extraReportParameter.size() > 0) {
            extraReportParameter.clear();
        }
        // For "abc,def", mPid is "abc". An empty adIdVals splits into one empty string, which the
        // isEmpty check below rejects, as does ",abc".
        String[] keys = adPlatConfig.adIdVals.split(",");
        if (keys.length < 1) {
            return false;
        }
        mPid = keys[0];
        log("广告开始 pid : " + mPid);
        if (TextUtils.isEmpty(mPid)) {
            return false;
        }

        // Requires ctx to be an Activity, because it is cast here and again when the ad is shown.
        if (ctx == null || ((Activity) ctx).isFinishing())
            return false;
        boolean isSdkInit = AppLovinSdkManager.getInstance().InitAtRequest();
        if (!isSdkInit) {
            return false;
        }
        AppLovinSdkManager.getInstance().setMediationProvider("max");
        AppLovinSdkManager.getInstance().initSDK(ctx, "", new BaseSdkAdapter.InitCallback() {

            @Override
            public void onInitSucceed(Object arg0) {
                log("onInitSucceed");
                if (ctx == null || ((Activity) ctx).isFinishing()) {
                    return;
                }
                // Once the request has timed out, no load is started; the pending instance from
                // the earlier load is handled through requestC2STimeOut.
                if (isTimeOut) {
                    return;
                }
                String adGroupUnitId = mPid;
                MaxAdTimeoutWatcher maxAdTimeoutWatcher = MaxAdStore.getMaxAds(adGroupUnitId);
                if (maxAdTimeoutWatcher == null) {
                    loadAd();//正常流程
                } else {
                    // An instance is reused only if the watcher reports it loaded and still holds
                    // an ad. If a watcher exists but is still loading, this branch does nothing:
                    // it neither loads nor reports a failure.
                    if (maxAdTimeoutWatcher.isLoadAds() && maxAdTimeoutWatcher.getRewardedAd() != null) {
                        //存在缓存，直接使用
                        log("存在缓存，直接使用");
                        isCacheInstance =true;
                        // The original start time is carried over, and the entry is removed, so
                        // that one cached instance is not handed to two adapters.
                        setStartRotaRequestTime(maxAdTimeoutWatcher.getStartRotaRequestTime());
                        MaxAdStore.removeMaxAds(adGroupUnitId);
                        rewardedAd = maxAdTimeoutWatcher.getRewardedAd();
                        // Rebinding the listeners routes later show and revenue callbacks to this
                        // adapter instead of the one that started the load.
                        rewardedAd.setListener(rewardedAdListener);
                        rewardedAd.setRevenueListener(revenueListener);
                        if (!TextUtils.isEmpty(maxAdTimeoutWatcher.getCreativeId())) {
                            setCreativeId(maxAdTimeoutWatcher.getCreativeId());
                        } else {
                            // The creative ID may not exist yet, so the watcher is asked to
                            // forward it to this adapter once MAX generates it.
                            maxAdTimeoutWatcher.setMaxAdReviewListener(new MaxAdReviewListener() {
                                @Override
                                public void onCreativeIdGenerated(@NonNull String creativeId, @NonNull MaxAd maxAd) {
                                    setCreativeId(creativeId);
                                }
                            });
                        }
                        notifyAdLoad(maxAdTimeoutWatcher.getAdInfo());
                    }
                }
            }

            @Override
            public void onInitFail(Object arg0) {
                log("onInitFail");
                notifyRequestAdFail(-999, "init fail");
            }
        });
        // True means the request was started. An init failure is reported as a request failure.
        return true;
    }

    /**
     * Example: with floorPrice 2.0, ecpm 0.5 and network "facebook", ecpm becomes 2.0 and the
     * method returns true. For any other network, or when ecpm is not below the floor, ecpm is
     * unchanged and the result is false.
     */
    private boolean isErrorMetaPrice(String network) {
        if (ecpm < floorPrice && "Facebook".equalsIgnoreCase(network)) {
            ecpm = floorPrice;
            return true;
        }
        return false;
    }

    private void loadAd() {
        isStartLoad = true;
        rewardedAd = MaxRewardedAd.getInstance(mPid);

        // The Amazon setup is attached to this instance before the listeners are set and the load
        // starts.
        AmazonAdsManager.getInstance().addMaxAmazonVideo(ctx,adzConfig,rewardedAd);
        ecpm=0;
        // Besides recording the creative ID, this forwards it to maxCreativeIdListener.
        // requestC2STimeOut sets that listener to the cached watcher, so a timed-out instance
        // still learns creative IDs that arrive after the timeout.
        rewardedAd.setAdReviewListener(new MaxAdReviewListener() {
            @Override
            public void onCreativeIdGenerated(@NonNull String creativeId, @NonNull MaxAd maxAd) {
                log("creativeId:" + creativeId);
                setCreativeId(creativeId);
                if (maxCreativeIdListener != null) {
                    maxCreativeIdListener.onCreativeIdGenerated(creativeId, maxAd);
                }
            }
        });
        rewardedAd.setListener(rewardedAdListener);
        rewardedAd.setRevenueListener(revenueListener);
        // Retry rules and the optional floor price are applied to the instance before loadAd is
        // called.
        setAutoRetry();
        backFloorPriceToMax(rewardedAd);
        // Each load gets a fresh random ID, passed to MAX as the "mediation_unique_id" local extra
        // parameter.
        mediationUniqueId = UUID.randomUUID().toString();
        rewardedAd.setLocalExtraParameter("mediation_unique_id", mediationUniqueId);
        rewardedAd.loadAd();
        setRotaRequestTime();
        reportChildBidRequest();
        reportUnionBidRequest();
    }

    private void setAutoRetry() {
        if (rewardedAd != null) {
            MaxInterstitialHelper.setVideoAutoRetry(adzConfig.reqOpzRule, adzConfig.customParams, rewardedAd, adPlatConfig,adzConfig.adzCode);
        }
    }

    @Override
    public HashMap<String, Object> getExtraCreativeInfo(int showNoticeType) {
        // Returns null, not an empty map, when the hub adds no creative information.
        HashMap<String, Object> unionPrams = new HashMap<>();
        AdReportHub.getInstance().fillCreativeInfo(unionPrams, mPid, showNoticeType);
        return unionPrams.isEmpty() ? null : unionPrams;
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    @Override
    public Integer getMaxExchangePlatId() {
        return 871;
    }

    /**
     * Handles three cases. For AppLovin itself, only canReportData is set. For the AppLovin
     * exchange, the exchange plat ID is reported with this config's platId as parent. For any
     * other network, data reporting is off, and bidding reports are on only when mVirIds.bidding
     * is 1.
     */
    private void setBidPlatformId(String network){
        if (ApplovinExchangeUtils.isMaxApplovin(network)) {
            canReportData = true;
        } else if (ApplovinExchangeUtils.isMaxApplovinExchange(network)) {
            extraReportParameter.put("platformId", getMaxExchangePlatId());
            extraReportParameter.put("isSubPlat", 3);
            extraReportParameter.put("pPlatId", adPlatConfig.platId);
            canReportData = true;
        } else {
            canReportData = false;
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

    public void backFloorPriceToMax(MaxRewardedAd rewardedAd) {
        // The SetMaxIdPrice custom parameter defaults to "0"; only the exact value "1" sends the
        // floor price to MAX.
        String setMaxIdPrice = AdMathUtils.getStringOrDefault(adzConfig.customParams.get("SetMaxIdPrice"), "0");

        if (TextUtils.equals("1", setMaxIdPrice)) {
            MaxInterstitialHelper.setVideoBackFloorPriceToMax(rewardedAd,getBidOrWfFloorPrice());
        }
    }

    MaxAdRevenueListener revenueListener = new MaxAdRevenueListener() {
        @Override
        public void onAdRevenuePaid(MaxAd ad) {
            AdReportHub.getInstance().trackAd(ad);
            log("onAdRevenuePaid ad "+ad);
            if (ad != null) {
                double singleShowPrice = ad.getRevenue();
                log("onAdRevenuePaid "+" singleShowPrice："+singleShowPrice);
                // The ecpm callback gets the raw revenue whether or not the price filter below
                // allows the purchase report.
                AdsManager.getInstance().ecpmCallBack(adzConfig.adzType,ad.getRevenue());
                String network = ad.getNetworkName();
                boolean isMainPlatPrice = ApplovinExchangeUtils.isMaxMainNetWorkName(network);
                // The per-impression revenue filter applies only to this report.
                boolean canReportPurchase = MaxPriceCalculator.canReportPurchase(ad.getRevenue(), MaxPriceCalculator.getAdzPlatByName(network), adzConfig.priceFilterMap);
                String reportPid = ReportPidResolver.getReportPid(ad, adzConfig, isBidding());
                if (canReportPurchase) {
                    if (ad.getRevenue() > 0) {
                        // Revenue is scaled by a million before formatting; for example, 0.0025
                        // becomes 2500.
                        String price = AdMathUtils.formatDouble(ad.getRevenue() * 1000000);
                        // Main-network prices go through reportAdvPrice with type 1. Other
                        // networks are reported under reportPid with this adapter's creativeId.
                        if (isMainPlatPrice) {
                            reportAdvPrice(price, 1);
                        } else {
                            AdReportManager.getInstance().reportPrice(reportPid, price, mPid, creativeId);
                        }
                        reportUnionAdvPrice(price);
                    }
                }
                // The revenue report is built even when canReportPurchase is false; the flag is
                // passed on to the reporter.
                AdRevenueReport adRevenueReport = new AdRevenueReport(ad.getRevenue(),adPlatConfig.platId,adzConfig.adzCode,network);
                adRevenueReport.setPrecisionTypeStr(ad.getRevenuePrecision());
                adRevenueReport.setJhAdzCode(com.jh.sdk.ShowAdsCodeTracker.getInstance().getCurrentShowAdsCode(adzConfig.adzCode));
                String adCreativeId = ad.getCreativeId();
                if (adCreativeId != null ) {
                    adRevenueReport.setCreativeId(adCreativeId);
                }
                fillAdQualityReportContext(adRevenueReport);
                reportMaxValue(adRevenueReport, isMainPlatPrice, reportPid, canReportPurchase);
            }
        }
    };

    private void reportMaxValue(AdRevenueReport adRevenueReport, boolean isMainPlatPrice, String reportPid, boolean canReportPurchase) {
        // Fields are read when the runnable runs, 2 seconds later on the main thread. That way
        // values set after the revenue callback, such as the creative ID or the second prices from
        // notifyAdLoad, are included.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                adRevenueReport.setCreativeIdPrimary(creativeId);
                adRevenueReport.setRotaMessage(adzConfig.setId, adzConfig.flowGroupId, adzConfig.rotaId);
                adRevenueReport.setSecond_price_max(getMaxSecondPrice());
                adRevenueReport.setSecond_price_backup(getMaxSecondPriceBackUp());
                CustomExploreReport.CustomExploreReportMeta meta = customExploreReportMeta;
                if (meta != null) {
                    adRevenueReport.setShowType(meta.getRequestCount());
                }

                if (isMainPlatPrice) {
                    adRevenueReport.setCreativeIdSdk(creativeId);
                } else {
                    // Non-main networks use the ID stored for reportPid.
                    adRevenueReport.setCreativeIdSdk(AdReportManager.getInstance().getCreativeId(reportPid));
                }
                PurchaseReporter.getInstance().reportMaxAppPurchase(adRevenueReport, canReportPurchase);
            }
        }, 2000);
    }

    @Override
    public boolean isLoaded() {
        if (rewardedAd != null && rewardedAd.isReady()) {
            log(" isLoad true : ");
            return true;
        }
        return false;

    }

    @Override
    public void startShowAd() {
        log("startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        AdReportManager.getInstance().saveBiddingPrice(childPlacementId, getAdPrice(), getLosePrice(), getLosePlat());
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rewardedAd != null && rewardedAd.isReady()) {
                    rewardedAd.showAd((Activity) ctx);
                }
            }
        });
    }

    MaxRewardedAdListener rewardedAdListener = new MaxRewardedAdListener() {
        @Override
        public void onAdLoaded(final MaxAd ad) {
            log(" onAdLoaded");
            AdReportHub.getInstance().trackAd(ad);
            notifyAdLoad(ad);
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            log("onAdLoadFailed: " + error.getMessage());
            notifyRequestAdFail(error.getCode(), error.getMessage());
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
            log(" onAdDisplayed");
            AdReportHub.getInstance().trackAd(ad);
            notifyVideoStarted();
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            AdReportHub.getInstance().trackAd(ad);
            log("  onAdDisplayFailed : ");
            // The failure counts as the main platform's when the network is AppLovin or the
            // AppLovin exchange.
            boolean isMain = ApplovinExchangeUtils.isMaxApplovin(ad.getNetworkName()) || ApplovinExchangeUtils.isMaxApplovinExchange(ad.getNetworkName());
            setShowFailMainPlat(isMain);
            notifyShowAdError(error.getCode(), error.getMessage());
        }

        @Override
        public void onAdHidden(final MaxAd ad) {
            log(" onAdHidden");
            AdReportHub.getInstance().trackAd(ad);
            notifyCloseVideoAd();
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
            log("  onAdClicked : ");
            AdReportHub.getInstance().trackAd(ad);
            notifyClickAd();
        }

        @Override
        public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
            log(" onUserRewarded");
            // A reward notifies completion first and then the reward, with an empty string.
            notifyVideoCompleted();
            notifyVideoRewarded("");
        }
    };

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // After a timeout the instance is kept, because requestC2STimeOut may have stored it in
        // MaxAdStore for a later request.
        if (rewardedAd != null && !isTimeOut) {
            rewardedAd.setListener(null);
            rewardedAd = null;
        }
    }

    private void notifyAdLoad(MaxAd ad) {
        log("notifyAdLoad");
        // A null ad, for example a cached watcher without ad info, produces no load notification.
        if (ad == null){
            return;
        }
        // Work is delayed 500 ms onto the main thread; ecpm, mVirIds and childPlacementId stay
        // unresolved until this runs.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The network stays "" when MAX reports no name, and loadNetWorkName then keeps
                // its previous value.
                String network="";
                if (ad.getNetworkName() != null) {
                    network = ad.getNetworkName();
                    loadNetWorkName = ad.getNetworkName();
                }
                childPlacementId = MaxBiddingReportHelper.getInstance().getMaxBiddingReportPid(network, ad.getNetworkPlacement(),adzConfig,mPid, isBidding());
                mVirIds = MaxBiddingReportHelper.getInstance().getMaxVirIdsByUnitid(childPlacementId, mPid);
                log(" Video Loaded name : " + network + " pid " + ad.getNetworkPlacement() + " mVirIds " + mVirIds);
                ecpm = ad.getRevenue();
                // isErrorMetaPrice runs first and may raise ecpm, so ecpm <= 0 is checked only
                // when it returns false. Example: Facebook with revenue 0 and floor 1.0 gives ecpm
                // 1.0, and the filled event still reports the raw revenue 0. adNetWorkName is set
                // only in this branch.
                if (isErrorMetaPrice(network) || ecpm <= 0) {
                    reportFilledValueEvent(network, childPlacementId, ad.getRevenue());
                    adNetWorkName = network;
                }
                // This must follow the mVirIds lookup above, because the branch for other networks
                // reads mVirIds.
                setBidPlatformId(network);//设置max中间平台及渠道的PlatformId
                // Success is reported with the possibly floor-adjusted ecpm, while the price bean
                // below uses the raw revenue.
                notifyRequestAdSuccess(ecpm);
                reportUnionBidRequestSuccess(ecpm);
                MaxPriceBean maxPriceBean = MaxPriceCalculator.getInstance().getMaxPriceBean(ad, adzConfig, isBidding(), getMaxPricePlatId(mVirIds), getMaxPriceAdzPlat(mVirIds), ad.getRevenue());
                setMaxPriceSuccessPlat(maxPriceBean.getMaxPriceSuccessPlat());//设置获取价格成功的平台
                setSecondPriceMax(maxPriceBean.getSecondBidPrice(), maxPriceBean.getSecondBidPriceBackUp(), maxPriceBean.getPriceAdzPlat());
                reportMaxBidPriceRequestSuccess(maxPriceBean.getMaxPriceSuccessPlat(), childPlacementId,mPid);
            }
        }, 500);

    }

    @Override
    public boolean isRequestingC2SInstanceAds() {
        log("isRequestingC2SInstanceAds");
        // Parses adIdVals the same way startRequestAd does, so it checks the same MaxAdStore key.
        String[] keys = adPlatConfig.adIdVals.split(",");
        if (keys.length < 1) {
            return false;
        }
        String adGroupUnitId = keys[0];
        if (TextUtils.isEmpty(adGroupUnitId)) {
            return false;
        }
        MaxAdTimeoutWatcher maxAdTimeoutWatcher = MaxAdStore.getMaxAds(adGroupUnitId);
        if (maxAdTimeoutWatcher == null) {
            return false;
        }
        // True only when a watcher exists for the unit and its ad has not finished loading,
        // meaning an earlier timed-out load is still in flight.
        return !maxAdTimeoutWatcher.isLoadAds();
    }

    @Override
    public void requestC2STimeOut() {
        log("requestC2STimeOut isStartLoad "+isStartLoad+" rewardedAd "+rewardedAd);
        // Only an instance this adapter loaded itself is cached, since isStartLoad is set only in
        // loadAd and not on the reuse path.
        if (isStartLoad) {
            if (rewardedAd != null) {
                String adGroupUnitId = mPid;
                MaxAdTimeoutWatcher maxAdTimeoutWatcher = new MaxAdTimeoutWatcher(adGroupUnitId, rewardedAd);
                maxAdTimeoutWatcher.setStartRotaRequestTime(getStartRotaRequestTime());
                // A known creative ID is copied to the watcher. Otherwise the watcher becomes
                // maxCreativeIdListener, and the review listener set in loadAd forwards the ID to
                // it later.
                if (!TextUtils.isEmpty(creativeId)) {
                    maxAdTimeoutWatcher.setCreativeId(creativeId);
                } else {
                    maxCreativeIdListener = maxAdTimeoutWatcher;
                }
                // Stored under mPid, which is the key onInitSucceed and isRequestingC2SInstanceAds
                // look up.
                MaxAdStore.putMaxAds(adGroupUnitId, maxAdTimeoutWatcher);
            }
        }
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }
    @Override
    public boolean isCanReportWFUserValueGroup() {
        return false;
    }
}

/*
 * Adapts an AppLovin MAX interstitial to the BaseAdAdapter lifecycle. startRequestAd takes the
 * first id from adIdVals, initializes the SDK, then either reuses a finished instance parked in
 * MaxAdsCache or calls loadAd to build a new one. SDK events reach the base class through
 * adListener, and revenue goes through revenueListener. notifyAdLoad, after a 500 ms delay,
 * resolves the child placement, virtual ids, price and report parameters. requestC2STimeOut parks
 * a timed-out in-flight instance in the cache under the key mPid + "_" +
 * getPlatAdzCodeAdzTypeKey(), which the next request for that key looks up.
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
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.common.common.utils.AdMathUtils;
import com.jh.bean.MaxPriceBean;
import com.jh.report.AdReportManager;
import com.jh.sdk.ShowAdsCodeTracker;
import com.jh.utils.ApplovinExchangeUtils;
import com.jh.utils.MaxBiddingReportHelper;
import com.jh.utils.MaxPriceCalculator;
import com.jh.utils.PurchaseReporter;
import com.jh.utils.PurchaseReporter.AdRevenueReport;
import config.AdConfigHolder;
import config.AdNetworkConfig;
import config.AdzConfigHolder;
import app.facade.AdReportHub;
import listener.AdListenerSet;

import java.util.HashMap;
import java.util.UUID;

public class MaxInterstitialAdapter extends BaseAdAdapter {
    public static final int ADPLAT_C2S_ID = 859;
    /**
     * MAX ad unit id: the first comma-separated entry of adIdVals, also used to build the cache
     * key.
     */
    private String mPid;
    /**
     * Virtual-id config for the network that filled; null until notifyAdLoad resolves it, and read
     * by setBidPlatformId.
     */
    private AdNetworkConfig mVirIds = null;

    /**
     * Cleared at the start of each request and filled by setBidPlatformId; volatile only covers
     * the map reference, not its contents.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();
    private MaxInterstitialAd interstitialAd;
    private String childPlacementId;
    /**
     * Reset to 0 by loadAd, set from the loaded ad's revenue, and possibly raised to floorPrice by
     * isErrorMetaPrice.
     */
    private double ecpm = 0;
    /**
     * Set only when notifyAdLoad flags the price (Facebook below floor, or a non-positive eCPM);
     * otherwise it stays empty.
     */
    private String adNetWorkName = "";
    private String loadNetWorkName = "";
    /**
     * A new UUID for each loadAd, passed to the SDK as the "mediation_unique_id" local extra
     * parameter.
     */
    private String mediationUniqueId;
    /**
     * Runs on each paid impression. Price reports need both the canReportPurchase filter and a
     * positive revenue. The AdRevenueReport is built and sent either way, with the filter result
     * passed along.
     */
    MaxAdRevenueListener revenueListener = new MaxAdRevenueListener() {
        @Override
        public void onAdRevenuePaid(MaxAd ad) {
            AdReportHub.getReporter().reportAdEvent(ad);
            log("onAdRevenuePaid " + ad);
            if (ad != null) {
                double singleShowPrice = ad.getRevenue();
                log("onAdRevenuePaid  singleShowPrice：" + singleShowPrice);
                AdsManager.getInstance().ecpmCallBack(adzConfig.adzType, ad.getRevenue());
                String networkName = ad.getNetworkName();
                boolean isLoadApplovin = ApplovinExchangeUtils.isMaxMainNetWorkName(networkName);
                boolean isReportPurchase = MaxPriceCalculator.canReportPurchase(ad.getRevenue(),
                        MaxPriceCalculator.getAdzPlatByName(networkName), adzConfig.priceFilterMap);
                String reportPid = ReportPidResolver.getReportPid(ad, adzConfig, isBidding());
                if (isReportPurchase && ad.getRevenue() > 0) {
                    // Revenue is in currency units and is scaled to micros first; for example,
                    // 0.0025 becomes 2500.0 before toMicrosString formats it.
                    String price = AdMathUtils.toMicrosString(ad.getRevenue() * 1E06);
                    // The main MAX network reports through reportAdvPrice; any other network
                    // reports under the pid that ReportPidResolver chose.
                    if (isLoadApplovin) {
                        reportAdvPrice(price, 1);
                    } else {
                        AdReportManager.getInstance().reportPrice(reportPid, price, mPid, creativeId);
                    }
                    reportUnionAdvPrice(price);
                }

                AdRevenueReport adRevenueReport = new AdRevenueReport(ad.getRevenue(),
                        adPlatConfig.platId, adzConfig.adzCode, networkName);
                adRevenueReport.setPrecisionTypeStr(ad.getRevenuePrecision());
                adRevenueReport.setJhAdzCode(ShowAdsCodeTracker.getInstance().getCurrentShowAdsCode(adzConfig.adzCode));
                String adCreativeId = ad.getCreativeId();
                if (null != adCreativeId) {
                    adRevenueReport.setCreativeId(adCreativeId);
                }
                fillAdQualityReportContext(adRevenueReport);
                reportMaxValue(adRevenueReport, isLoadApplovin, reportPid, isReportPurchase);
            }
        }
    };

    /**
     * Fields are read when the runnable runs, 2 s after the revenue callback. Values set in the
     * meantime are included, such as creativeId from the review listener or the second prices set
     * by notifyAdLoad after its 500 ms delay.
     */
    private void reportMaxValue(AdRevenueReport adRevenueReport,
                                boolean isLoadApplovin, String reportPid, boolean isReportPurchase) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                adRevenueReport.setCreativeIdPrimary(creativeId);
                adRevenueReport.setRotaMessage(adzConfig.setId,
                        adzConfig.flowGroupId, adzConfig.rotaId);
                adRevenueReport.setSecond_price_max(getMaxSecondPrice());
                adRevenueReport.setSecond_price_backup(getMaxSecondPriceBackUp());
                if (customExploreReportMeta != null){
                    adRevenueReport.setShowType(customExploreReportMeta.getRequestCount());
                }
                // The main network's SDK creative id is this adapter's creativeId; for other
                // networks it is looked up by the report pid.
                if (isLoadApplovin) {
                    adRevenueReport.setCreativeIdSdk(creativeId);
                } else {
                    adRevenueReport.setCreativeIdSdk(AdReportManager.getInstance().getCreativeId(reportPid));
                }
                PurchaseReporter.getInstance().reportMaxAppPurchase(adRevenueReport, isReportPurchase);
            }
        }, 2000);
    }


    /**
     * Each callback reports the raw event and then forwards it to the matching base-class notify
     * method.
     */
    MaxAdListener adListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            log(" onAdLoaded ");
            AdReportHub.getReporter().reportAdEvent(ad);
            notifyAdLoad(ad);

        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            log(" onAdDisplayed ");
            AdReportHub.getReporter().reportAdEvent(ad);
            notifyShowAd();

        }

        @Override
        public void onAdHidden(MaxAd ad) {
            log(" onAdHidden ");
            AdReportHub.getReporter().reportAdEvent(ad);
            notifyCloseAd();

        }

        @Override
        public void onAdClicked(MaxAd ad) {
            log(" onAdClicked ");
            AdReportHub.getReporter().reportAdEvent(ad);
            notifyClickAd();

        }

        // No MaxAd exists on a load failure, so only the code and message are forwarded.
        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            log(" onAdLoadFailed : " + error.getMessage());
            notifyRequestAdFail(error.getCode(), error.getMessage());


        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            AdReportHub.getReporter().reportAdEvent(ad);
            log(" onAdDisplayFailed :" + error.getMessage());
            // Records whether the failing fill came from AppLovin or AppLovin Exchange before the
            // failure is reported.
            setShowFailMainPlat(ApplovinExchangeUtils.isMaxApplovin(ad.getNetworkName())
                    || ApplovinExchangeUtils.isMaxApplovinExchange(ad.getNetworkName()));
            notifyShowAdError(error.getCode(), error.getMessage());

        }
    };


    /**
     * Set by requestC2STimeOut when the parked instance has no creative id yet; loadAd's review
     * listener forwards a later id to it so the cache entry gets it.
     */
    private MaxAdReviewListener maxCreativeIdListener;

    public MaxInterstitialAdapter(Context ctx, AdzConfigHolder adzConfigItem, AdConfigHolder adPlatConfigItem, AdListenerSet listenerSet) {
        super(ctx, adzConfigItem, adPlatConfigItem, listenerSet);
    }

    /**
     * The body is empty, so every log call in this class does nothing.
     */
    private void log(String s) {
    }

    @Override
    protected AdNetworkConfig getAdNetworkConfig() {
        return mVirIds;
    }

    @Override
    protected String getAdNetworkName() {
        return adNetWorkName;
    }

    @Override
    protected int getMediationType() {
        return 3;
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    @Override
    public boolean isLoaded() {
        // Ready only when an instance exists and the SDK itself reports it ready.
        if (interstitialAd != null && interstitialAd.isReady()) {
            log(" isInterstitialReady true : ");
            return true;
        }
        return false;
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }


    /**
     * Set by loadAd; requestC2STimeOut parks an instance only after a load has actually started
     * here.
     */
    private boolean isStartLoad = false;

    @Override
    public void requestC2STimeOut() {
        log("requestC2STimeOut isStartLoad " + isStartLoad + " interstitialAd " + interstitialAd);
        if (isStartLoad && interstitialAd != null) {

            String uniqueKey = mPid + "_" + getPlatAdzCodeAdzTypeKey();
            CachedMaxAd cachedMaxAd = new CachedMaxAd(uniqueKey, interstitialAd);
            cachedMaxAd.setStartRotaRequestTime(getStartRotaRequestTime());
            // A known creative id is copied now; otherwise the cache entry becomes the listener
            // that receives it later.
            if (!TextUtils.isEmpty(creativeId)) {
                cachedMaxAd.setCreativeId(creativeId);
            }else{
                maxCreativeIdListener = cachedMaxAd;
            }
            MaxAdsCache.putMaxAds(uniqueKey, cachedMaxAd);
        }
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // A timed-out instance is left alone, because requestC2STimeOut may have handed it to
        // MaxAdsCache.
        if (interstitialAd != null && !isTimeOut) {
            interstitialAd.setListener(null);
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    public Integer getMaxExchangePlatId() {
        // Used as the platformId report value for AppLovin Exchange fills in setBidPlatformId.
        return 871;
    }

    @Override
    public boolean startRequestAd() {
        if (extraReportParameter.size() > 0) {
            extraReportParameter.clear();
        }
        String[] adIdArr = adPlatConfig.adIdVals.split(",");
        // Trailing empty strings are dropped by split, so "," gives no elements. ",abc" gives ["",
        // "abc"], whose empty first id is rejected below.
        if (adIdArr.length < 1) {
            return false;
        }
        mPid = adIdArr[0];
        log("广告开始 pid : " + mPid);
        if (TextUtils.isEmpty(mPid)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        if (!ApplovinSdkManager.getInstance().InitAtRequest()) {
            return false;
        }
        ApplovinSdkManager.getInstance().setMediationProvider("max");
        ApplovinSdkManager.getInstance().initSDK(ctx, "", new SdkCallbacks.SdkInitCallback() {
            @Override
            public void onInitSucceed(Object obj) {
                log("onInitSucceed");
                // The init callback is asynchronous, so the activity and timeout state are checked
                // again.
                if (ctx == null || ((Activity) ctx).isFinishing()) {
                    return;
                }
                if (isTimeOut) {
                    return;
                }
                String uniqueKey = mPid + "_" + getPlatAdzCodeAdzTypeKey();
                CachedMaxAd ad = MaxAdsCache.getMaxAds(uniqueKey);
                // An entry that exists but has not finished loading matches neither branch, so no
                // new load starts. isRequestingC2SInstanceAds reports this state.
                if (ad == null) {
                    loadAd();
                } else if (ad.isLoadAds() && ad.getInterstitialAd() != null) {
                    log("存在缓存，直接使用");
                    // The entry is removed before the instance is rebound, so only this adapter
                    // owns it.
                    MaxAdsCache.removeMaxAds(uniqueKey);
                    // Restores the original request start time so timing stays relative to the
                    // first request.
                    setStartRotaRequestTime(ad.getStartRotaRequestTime());
                    interstitialAd = ad.getInterstitialAd();
                    interstitialAd.setListener(adListener);
                    interstitialAd.setRevenueListener(revenueListener);

                    if (!TextUtils.isEmpty(ad.getCreativeId())) {
                        setCreativeId(ad.getCreativeId());
                    } else {
                        // The cached entry forwards a creative id that arrives after the takeover.
                        ad.setMaxAdReviewListener(new MaxAdReviewListener() {
                            @Override
                            public void onCreativeIdGenerated(@NonNull String creativeIdValue, @NonNull MaxAd ad) {
                                setCreativeId(creativeIdValue);
                            }
                        });
                    }

                    notifyAdLoad(ad.getAdInfo());
                }
            }

            @Override
            public void onInitFail(Object obj) {
                log("onInitFail");
                // Init failure is reported with a fixed code of -999.
                notifyRequestAdFail(-999, "init fail");
            }
        });

        return true;

    }

    @Override
    public void startShowAd() {
        log("startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        // The bidding price is saved for the resolved child placement before the show.
        AdReportManager.getInstance().saveBiddingPrice(this.childPlacementId,
                getAdPrice(), getLosePrice(), getLosePlat());
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked again inside the UI runnable; if the ad is not ready,
                // nothing is shown and no failure is reported.
                if (interstitialAd != null && interstitialAd.isReady()) {
                    interstitialAd.showAd((Activity) ctx);
                }
            }
        });
    }

    /**
     * Listeners, the Amazon bid hookup, the floor price and the unique id are all set before
     * loadAd(), so the first SDK callbacks already see them. The request time and bid-request
     * reports follow the load call.
     */
    private void loadAd() {
        isStartLoad = true;
        interstitialAd = new MaxInterstitialAd(mPid);
        MaxAmazonBidManager.getInstance().addMaxAmazonInterstitial(ctx, adzConfig, interstitialAd);
        ecpm = 0;
        interstitialAd.setListener(adListener);

        interstitialAd.setAdReviewListener(new MaxAdReviewListener() {
            @Override
            public void onCreativeIdGenerated(@NonNull String creativeIdValue, @NonNull MaxAd ad) {
                log("creativeId:" + creativeIdValue);
                setCreativeId(creativeIdValue);
                if (maxCreativeIdListener != null ){
                    maxCreativeIdListener.onCreativeIdGenerated(creativeIdValue,ad);
                }
            }
        });

        interstitialAd.setRevenueListener(revenueListener);
        setAutoRetry();
        backFloorPriceToMax(interstitialAd);
        mediationUniqueId = UUID.randomUUID().toString();
        interstitialAd.setLocalExtraParameter("mediation_unique_id", mediationUniqueId);
        interstitialAd.loadAd();
        setRotaRequestTime();
        reportChildBidRequest();
        reportUnionBidRequest();
    }


    private void setAutoRetry() {
        if (interstitialAd != null) {
            MaxInterstitialHelper.setInterstitialAutoRetry(adzConfig.reqOpzRule, adzConfig.customParams, interstitialAd, adPlatConfig, adzConfig.adzCode);
        }
    }

    @Override
    public boolean isCanReportWFUserValueGroup() {
        return false;
    }

    /**
     * Only Facebook fills below floorPrice are adjusted, and ecpm is overwritten as a side effect:
     * an ecpm of 0.5 with a floor of 1.2 becomes 1.2 and the method returns true.
     */
    private boolean isErrorMetaPrice(String networkName) {
        if (ecpm < floorPrice && "Facebook".equalsIgnoreCase(networkName)) {
            ecpm = floorPrice;
            return true;
        }
        return false;
    }

    /**
     * A null ad is ignored. The work runs on the main looper after 500 ms.
     */
    private void notifyAdLoad(MaxAd ad) {
        if (ad == null){
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                String netName = "";
                if (ad.getNetworkName() != null) {
                    netName = ad.getNetworkName();
                    loadNetWorkName = ad.getNetworkName();
                }
                log(" Inter Loaded name : " + netName + " pid " + ad.getNetworkPlacement());
                childPlacementId = MaxBiddingReportHelper.getInstance().getMaxBiddingReportPid(netName, ad.getNetworkPlacement(), adzConfig,
                        mPid, isBidding());
                mVirIds = MaxBiddingReportHelper.getInstance().getMaxVirIdsByUnitid(childPlacementId, mPid);
                ecpm = ad.getRevenue();
                // When isErrorMetaPrice returns true, the ecpm <= 0 test is skipped. The
                // filled-value event gets the raw revenue while success is reported with the
                // adjusted ecpm: a Facebook revenue of 0.5 with a floor of 1.2 reports 0.5 and
                // then 1.2.
                if (isErrorMetaPrice(netName) || ecpm <= 0) {
                    reportFilledValueEvent(netName, childPlacementId, ad.getRevenue());
                    adNetWorkName = netName;
                }
                // Must run after mVirIds is assigned above, because the non-AppLovin branch reads
                // it.
                setBidPlatformId(netName);
                notifyRequestAdSuccess(ecpm);
                reportUnionBidRequestSuccess(ecpm);
                //最高价上报数据
                MaxPriceBean maxPriceBean = MaxPriceCalculator.getInstance().getMaxPriceBean(ad, adzConfig, isBidding(),
                        getMaxPricePlatId(mVirIds), getMaxPriceAdzPlat(mVirIds), ad.getRevenue());
                // These second prices are what reportMaxValue later copies into the revenue
                // report.
                setMaxPriceSuccessPlat(maxPriceBean.getMaxPriceSuccessPlat());
                setSecondPriceMax(maxPriceBean.getSecondBidPrice(),
                        maxPriceBean.getSecondBidPriceBackUp(), maxPriceBean.getPriceAdzPlat());
                reportMaxBidPriceRequestSuccess(maxPriceBean.getMaxPriceSuccessPlat(), childPlacementId, mPid);
            }
        }, 500);
    }

    /**
     * AppLovin fills only enable data reporting. Exchange fills also tag the exchange platform id.
     * Any other network relies on mVirIds: if it is null, bidding reports are disabled and no
     * extra parameters are added.
     */
    private void setBidPlatformId(String netName) {
        if (ApplovinExchangeUtils.isMaxApplovin(netName)) {
            canReportData = true;
        } else if (ApplovinExchangeUtils.isMaxApplovinExchange(netName)) {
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
            // Bidding reports are enabled only when the virtual id is configured with bidding ==
            // 1.
            if (mVirIds.bidding == 1) {
                canReportBidding = true;
            } else {
                canReportBidding = false;
            }
            extraReportParameter.put("platformId", mVirIds.platformId);//虚拟id 对应的平台id
            extraReportParameter.put("adzPlat", mVirIds.adzPlat);//虚拟id 对应的配置的平台id
            extraReportParameter.put("adIdVals", mVirIds.virId);//虚拟id
            extraReportParameter.put("isSubPlat", 3); //是否是子平台
            extraReportParameter.put("pPlatId", adPlatConfig.platId);
        }
    }

    @Override
    public boolean isRequestingC2SInstanceAds() {
        log("isRequestingC2SInstanceAds");
        String[] adIdArr = adPlatConfig.adIdVals.split(",");
        if (adIdArr.length < 1) {
            return false;
        }
        String pid = adIdArr[0];
        if (TextUtils.isEmpty(pid)){
            return false;
        }
        String key = pid + "_" + getPlatAdzCodeAdzTypeKey();
        CachedMaxAd cachedMaxAd = MaxAdsCache.getMaxAds(key);
        if (cachedMaxAd == null) {
            return false;
        } else {
            return !cachedMaxAd.isLoadAds();
        }
    }

    public void backFloorPriceToMax(MaxInterstitialAd interstitialAd) {
        // Applies only when customParams maps "SetMaxIdPrice" to "1"; a missing value defaults to
        // "0" and skips it. customParams must be non-null.
        if (TextUtils.equals(AdMathUtils.getStringOrDefault(adzConfig.customParams.get("SetMaxIdPrice"), "0"),
                "1")) {
            MaxInterstitialHelper.setIntBackFloorPriceToMax(interstitialAd, getBidOrWfFloorPrice());
        }
    }

    @Override
    public HashMap<String, Object> getExtraCreativeInfo(int creativeId) {
        HashMap<String, Object> extraInfo = new HashMap<>();
        AdReportHub.getReporter().fillExtraCreativeInfo(extraInfo, mPid, creativeId);
        // Returns null rather than an empty map when the reporter adds nothing.
        return extraInfo.isEmpty() ? null : extraInfo;
    }

    @Override
    public String getLoadNetWorkName() {
        return loadNetWorkName;
    }
}

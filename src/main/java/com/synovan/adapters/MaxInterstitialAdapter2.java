/*
 * Loads and shows an AppLovin MAX interstitial for one ad slot, turning its SDK callbacks into the
 * base adapter's notify and report calls. startRequestAd takes the first comma-separated id and
 * makes sure the AppLovin SDK is initialised, then loadAd builds or reuses the MaxInterstitialAd,
 * attaches the load, review and revenue listeners, applies the floor price and starts the load. A
 * successful load is handled 200 ms later on the main thread, where the winning network and its
 * revenue set the reported price, the waterfall platform fields and the second-price values.
 * Revenue callbacks build purchase reports that are sent 2 s after payment. ecpm, mPid, mVirIds
 * and extraReportParameter are shared state that each request resets or overwrites, and
 * onFinishClearCache destroys the ad so that the next load starts fresh.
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

import callback.AdListenerSet;
import com.synovan.adapters.AdAdzConfig;
import config.AdzConfigHolder;
import com.synovan.adapters.VirtualIdInfo;
import app.facade.AdReportHub;

import java.util.HashMap;
import java.util.UUID;

public class MaxInterstitialAdapter2 extends BaseAdAdapter {

    public static final int ADPLAT_ID = 760;

    /**
     * Unit id of the last load; loadAd compares it with the new pid to decide whether the existing
     * MaxInterstitialAd can be reused.
     */
    private String mPid;
    private MaxInterstitialAd interstitialAd;
    private VirtualIdInfo mVirIds = null;
    /**
     * Filled by setWFPlatformId only for the AppLovin exchange network, cleared at the start of
     * each request, and handed out by getExtraReportParameter.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();
    /**
     * Resolved on each successful load from the winning network and placement; startShowAd uses it
     * as the key when saving bidding prices.
     */
    private String childPlacementId;
    /**
     * A fresh random UUID for every load, passed to the SDK as the local extra parameter
     * "mediation_unique_id".
     */
    private String mediationUniqueId;
    /**
     * Set on every load whose network name is non-null, while adNetWorkName is set only when the
     * price is substituted or non-positive.
     */
    private String loadNetWorkName;
    private String adNetWorkName = "";
    /**
     * Revenue of the last loaded ad, which isErrorMetaPrice may raise to the floor; getSDKPrice
     * returns it.
     */
    private double ecpm = 0.0;


    public MaxInterstitialAdapter2(Context context, AdzConfigHolder adzConfig, AdAdzConfig adConfigHolder, AdListenerSet listener) {
        super(context, adzConfig, adConfigHolder, listener);
        loadNetWorkName = "";
    }

    private void log(String msg) {
    }


    /**
     * Picks the floor from the platform extra parameter when present, else from
     * adPlatConfig.price, and lifts ecpm to that floor as a side effect. Example: ecpm 0.5, floor
     * 1.2, network "FACEBOOK" gives ecpm 1.2 and true; the same values with any other network
     * leave ecpm unchanged and return false.
     */
    private boolean isErrorMetaPrice(String networkName) {
        double finalPrice;
        if (null == getPlatExtraParam()) {
            finalPrice = adPlatConfig.price;
        } else {
            finalPrice = getPlatExtraParam().getMaxFloorPrice();
        }
        if (ecpm < finalPrice && "Facebook".equalsIgnoreCase(networkName)) {
            ecpm = finalPrice;
            return true;
        }
        return false;
    }

    /**
     * Expects the AppLovin SDK to be initialised, since it is only reached from the init success
     * callback.
     */
    private void loadAd(String pid) {

        // A new instance is also registered with AmazonAdsManager; when the same pid is reused,
        // that registration is not repeated.
        if (interstitialAd == null || !pid.equals(mPid)) {
            interstitialAd = new MaxInterstitialAd(pid);
            AmazonAdsManager.getInstance().addMaxAmazonInterstitial(ctx, adzConfig, interstitialAd);
        }
        mPid = pid;
        // Reset so that a failed or timed-out load does not report the previous ad's price.
        ecpm = 0;
        isTimeOutSuccess = false;
        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                log(" onAdLoaded");
                AdReportHub.getInstance().recordAd(ad);
                // The isTimeOut and Activity checks run 200 ms after the callback, so a timeout
                // inside that window discards the loaded result.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isTimeOut) {
                            if (ctx != null && !((Activity) ctx).isFinishing()) {
                                String networkName = "";
                                if (ad.getNetworkName() != null) {
                                    networkName = ad.getNetworkName();
                                    loadNetWorkName = ad.getNetworkName();
                                }
                                log(" Inter Loaded name : " + networkName + " pid " + (ad.getNetworkPlacement()));
                                // The child placement id comes from the network name and
                                // placement, and the virtual ids are then looked up from it, so
                                // the two calls must stay in this order.
                                childPlacementId = MaxBiddingReportHelper.getInstance().getMaxBiddingReportPid(networkName, ad.getNetworkPlacement(), adzConfig, mPid, isBidding());
                                mVirIds = MaxBiddingReportHelper.getInstance().getMaxVirIdsByUnitid(childPlacementId, mPid);
                                ecpm = ad.getRevenue();
                                // isErrorMetaPrice is evaluated first and can change ecpm.
                                // Example: revenue 0 from Facebook with a floor of 1.0 sets ecpm
                                // to 1.0 and still takes this branch. The filled-value event
                                // always carries the raw ad revenue, not the adjusted ecpm.
                                if (isErrorMetaPrice(networkName) || ecpm <= 0) {
                                    reportFilledValueEvent(networkName, childPlacementId, ad.getRevenue());
                                    adNetWorkName = networkName;
                                }
                                // Runs before the success notification, so canReportData and
                                // extraReportParameter are already updated when it fires.
                                setWFPlatformId(networkName);
                                notifyWFRequestAdSuccessWithTimeOut();
                                // The price bean combines the ad, the bidding flag and the
                                // virtual-id platform data; its success platform and second prices
                                // are stored and then reported for this child placement.
                                MaxPriceBean maxPriceBean = MaxPriceCalculator.getInstance().getMaxPriceBean(ad, adzConfig, isBidding(),
                                        getMaxPricePlatId(mVirIds), getMaxPriceAdzPlat(mVirIds), ad.getRevenue());
                                setMaxPriceSuccessPlat(maxPriceBean.getMaxPriceSuccessPlat());
                                setSecondPriceMax(maxPriceBean.getSecondBidPrice(), maxPriceBean.getSecondBidPriceBackUp(), maxPriceBean.getPriceAdzPlat());
                                reportMaxBidPriceRequestSuccess(maxPriceBean.getMaxPriceSuccessPlat(), childPlacementId, mPid);
                            }
                        }
                    }
                }, 200);
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {

                log(" onAdLoadFailed : " + error.getMessage());
                // Failures are dropped after a timeout or once the Activity is finishing;
                // otherwise the request is reported before the failure is notified.
                if (!isTimeOut) {
                    if (ctx != null && !((Activity) ctx).isFinishing()) {
                        reportRequestAd();
                        notifyRequestAdFail(error.getCode(), error.getMessage());
                    }
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                log(" onAdDisplayed ");
                AdReportHub.getInstance().recordAd(ad);
                notifyShowAd();
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                log(" onAdHidden ");
                AdReportHub.getInstance().recordAd(ad);
                notifyCloseAd();
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                log(" onAdClicked ");
                AdReportHub.getInstance().recordAd(ad);
                notifyClickAd();
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                AdReportHub.getInstance().recordAd(ad);
                log(" onAdDisplayFailed :" + error.getMessage());
                // True when the failing ad came from AppLovin itself or from its exchange, as
                // judged by ApplovinExchangeUtils.
                boolean isMax = ApplovinExchangeUtils.isMaxApplovin(ad.getNetworkName()) || ApplovinExchangeUtils.isMaxApplovinExchange(ad.getNetworkName());
                setShowFailMainPlat(isMax);
                notifyShowAdError(error.getCode(), error.getMessage());
            }

        });
        interstitialAd.setAdReviewListener(new MaxAdReviewListener() {
            @Override
            public void onCreativeIdGenerated(@NonNull String creativeId, @NonNull MaxAd maxAd) {
                log("creativeId:" + creativeId);
                // Stored creative id is read later by the price and purchase reports in the
                // revenue path.
                setCreativeId(creativeId);
            }
        });
        interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                AdReportHub.getInstance().recordAd(ad);
                log("onAdRevenuePaid " + ad);
                if (null != ad) {

                    double cpmPrice = ad.getRevenue();

                    log("onAdRevenuePaid  singleShowPrice：" + cpmPrice);
                    // User value group prices are saved only for non-bidding requests.
                    if (!isBidding()) {
                        saveUserValueGroupPrice(cpmPrice);
                    }
                    AdsManager.getInstance().ecpmCallBack(adzConfig.adzType, ad.getRevenue());
                    String networkName = ad.getNetworkName();

                    boolean isMaxNetWork = ApplovinExchangeUtils.isMaxMainNetWorkName(networkName);
                    int adsType = MaxPriceCalculator.getAdzPlatByName(networkName);
                    // canReportPurchase gates only the price reports below; the revenue report
                    // further down is always built and receives the flag.
                    boolean canReportPurchase = MaxPriceCalculator.canReportPurchase(ad.getRevenue(), adsType, adzConfig.priceFilterMap);
                    // The report pid is resolved from the paid ad itself, not from the last load.
                    String reportPid = ReportPidResolver.getReportPid(ad, adzConfig, isBidding());
                    if (canReportPurchase) {
                        if (ad.getRevenue() > 0) {
                            double finalPrice = ad.getRevenue();
                            // Revenue is scaled by one million before formatting, so 0.0025
                            // becomes the string for 2500.
                            String storePrice = AdMathUtils.doubleToString(finalPrice * 1E06);
                            // AppLovin main networks go through reportAdvPrice; every other
                            // network goes through AdReportManager, keyed by the resolved report
                            // pid.
                            if (isMaxNetWork) {
                                reportAdvPrice(storePrice, 1);
                            } else {
                                AdReportManager.getInstance().reportPrice(reportPid, storePrice, mPid, creativeId);
                            }
                            reportUnionAdvPrice(storePrice);
                        }

                    }

                    // Built for every paid ad, whether or not canReportPurchase is true.
                    PurchaseReporter.AdRevenueReport revenueReport = new PurchaseReporter.AdRevenueReport(ad.getRevenue(), adPlatConfig.platId, adzConfig.adzCode, networkName);
                    revenueReport.setPrecisionTypeStr(ad.getRevenuePrecision());
                    revenueReport.setJhAdzCode(ShowAdsCodeTracker.getInstance().getCurrentShowAdsCode(adzConfig.adzCode));

                    String adCreativeId = ad.getCreativeId();
                    if (adCreativeId != null) {
                        revenueReport.setCreativeId(adCreativeId);
                    }
                    fillAdQualityReportContext(revenueReport);

                    reportMaxValue(revenueReport, isMaxNetWork, reportPid, canReportPurchase);

                }
            }
        });
        setAutoRetry();
        backFloorPriceToMax(interstitialAd);
        mediationUniqueId = UUID.randomUUID().toString();
        interstitialAd.setLocalExtraParameter("mediation_unique_id", mediationUniqueId);
        interstitialAd.loadAd();
        setRotaRequestTime();
        reportUnionRequest();
    }


    /**
     * Waits 2000 ms on the main thread, so creativeId, the second prices and the show type are
     * read as they stand when the runnable runs, not when revenue was paid.
     */
    private void reportMaxValue(final PurchaseReporter.AdRevenueReport revenueReport, final boolean isMaxNetWork, String reportPid, final boolean canReportPurchase) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                revenueReport.setCreativeIdPrimary(creativeId);
                revenueReport.setRotaMessage(adzConfig.setId, adzConfig.flowGroupId, adzConfig.rotaId);
                revenueReport.setSecond_price_max(getMaxSecondPrice());
                revenueReport.setSecond_price_backup(getMaxSecondPriceBackUp());
                if (isMaxNetWork) {
                    revenueReport.setCreativeIdSdk(creativeId);
                } else {
                    // For networks other than AppLovin's main ones, the SDK creative id is looked
                    // up by report pid in AdReportManager.
                    revenueReport.setCreativeIdSdk(AdReportManager.getInstance().getCreativeId(reportPid));
                }
                // The show type is derived from the request rule, reLoadTime and whether this load
                // succeeded after a timeout.
                int showType = MaxFloorPriceHelper.getShowType(adzConfig.reqOpzRule, reLoadTime, isTimeOutSuccess);
                revenueReport.setShowType(showType);
                PurchaseReporter.getInstance().reportMaxAppPurchase(revenueReport, canReportPurchase);
            }
        }, 2000);
    }

    /**
     * Applies the retry settings from reqOpzRule and customParams; it has an effect only once
     * loadAd has created the ad.
     */
    private void setAutoRetry() {
        if (interstitialAd != null) {
            MaxFloorPriceHelper.setInterstitialAutoRetry(adzConfig.reqOpzRule, adzConfig.customParams, interstitialAd, adPlatConfig,adzConfig.adzCode);
        }
    }

    /**
     * AppLovin itself enables reporting with no extra parameters; the AppLovin exchange also
     * records its own platform id, isSubPlat 3 and the parent platId; any other network disables
     * reporting and skips reportRequestAd.
     */
    private void setWFPlatformId(String networkName) {
        if (ApplovinExchangeUtils.isMaxApplovin(networkName)) {
            canReportData = true;

            reportRequestAd();
        } else if (ApplovinExchangeUtils.isMaxApplovinExchange(networkName)) {
            canReportData = true;
            extraReportParameter.put("platformId", getMaxExchangePlatId());
            extraReportParameter.put("isSubPlat", 3);
            extraReportParameter.put("pPlatId", adPlatConfig.platId);

            reportRequestAd();
        } else {
            canReportData = false;
        }
    }


    /**
     * A floor from the platform extra parameter always wins. Without one, a floor is set only when
     * customParams has SetMaxIdPrice "1"; a missing value counts as "0" and sets nothing.
     */
    public void backFloorPriceToMax(MaxInterstitialAd interstitialAd) {
        if (null != getPlatExtraParam()) {
            log(" 设置底价 " + getPlatExtraParam().getMaxFloorPrice());
            MaxFloorPriceHelper.setIntBackFloorPriceToMax(interstitialAd, getPlatExtraParam().getMaxFloorPrice());
        } else {
            String floorPriceControl = AdMathUtils.valueOrDefault(adzConfig.customParams.get("SetMaxIdPrice"), "0");
            if (TextUtils.equals(floorPriceControl, "1")) {
                MaxFloorPriceHelper.setIntBackFloorPriceToMax(interstitialAd, getBidOrWfFloorPrice());
            }
        }
    }


    @Override
    public Integer getMaxExchangePlatId() {
        return 805;
    }

    @Override
    protected VirtualIdInfo getAdNetworkConfig() {
        return mVirIds;
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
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
    public boolean isCanReportWFUserValueGroup() {
        return false;
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    @Override
    protected int getMediationType() {
        return 3;
    }

    @Override
    public double getSDKPrice() {
        return ecpm;
    }

    @Override
    public HashMap<String, Object> getExtraCreativeInfo(int adzType) {
        HashMap<String, Object> creativeInfo = new HashMap<>();
        AdReportHub.getInstance().fillCreativeInfo(creativeInfo, mPid, adzType);
        if (creativeInfo.isEmpty()) {
            return null;
        } else {
            return creativeInfo;
        }
    }

    @Override
    public boolean isLoaded() {
        if (interstitialAd != null && interstitialAd.isReady()) {
            log(" isInterstitialReady true : ");
            return true;
        } else {
            return false;
        }
    }

    /**
     * The listener is detached and the ad destroyed and dropped, so the next loadAd() builds a new
     * MaxInterstitialAd.
     */
    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if (null != interstitialAd) {
            interstitialAd.setListener(null);
            interstitialAd.destroy();
            interstitialAd = null;

        }
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        finish();
    }

    @Override
    public boolean startRequestAd() {
        // Cleared so that exchange parameters from a previous load are not reported with this
        // request.
        if (extraReportParameter.size() > 0) {
            extraReportParameter.clear();
        }
        // Only the first id is used. Example: ",abc" splits into "" and "abc", so pid is empty and
        // the request is refused below.
        String[] adIds = adPlatConfig.adIdVals.split(",");
        if (adIds.length < 1) {
            return false;
        }
        final String pid = adIds[0];
        log("广告开始 pid : " + pid);
        if (TextUtils.isEmpty(pid)) {
            return false;
        }
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            setCreativeId("");
            // When InitAtRequest is false the request is not started and false is returned.
            if (!AppLovinSdkManager.getInstance().InitAtRequest()) return false;
            adNetWorkName = "";
            AppLovinSdkManager.getInstance().setMediationProvider("max");
            AppLovinSdkManager.getInstance().initSDK(this.ctx, "", new BaseSdkAdapter.InitCallback() {
                @Override
                public void onInitSucceed(Object o) {
                    // The Activity is checked again when the callback runs, because it may have
                    // finished since the request began.
                    if (ctx != null && !((Activity) ctx).isFinishing()) {
                        log("onInitSucceed");
                        loadAd(pid);
                    }
                }

                @Override
                public void onInitFail(Object o) {
                    // Init failure is reported with code -999.
                    notifyRequestAdFail(-999, "init fail");
                }
            });

            return true;
        }
        return false;
    }

    @Override
    public void startShowAd() {
        log("startShowAd");
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            // Bidding prices for the child placement are saved before the show is posted to the UI
            // thread.
            AdReportManager.getInstance().saveBiddingPrice(childPlacementId, getAdPrice(), getLosePrice(), getLosePlat());
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Readiness is checked again on the UI thread, since the ad may have been
                    // cleared after startShowAd was called.
                    if (interstitialAd != null && interstitialAd.isReady()) {
                        interstitialAd.showAd((Activity) ctx);
                    }
                }
            });
        }

    }


}

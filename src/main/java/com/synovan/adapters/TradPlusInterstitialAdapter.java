/*
 * Loads and shows a TradPlus interstitial and turns its callbacks into the base adapter's request,
 * show, click and close notifications plus price and revenue reports. startRequestAd reads an app
 * key and placement id from adIdVals and initializes the TradPlus SDK. In the init callback it
 * resets per-request state, creates a TPInterstitial with a listener and starts the load.
 * onAdLoaded derives a per-impression price from the higher of the reported ecpm and a stored
 * child price, looks up the sub-placement and its config, and for network ids 1 and 2 may replace
 * a low price with the floor. startShowAd saves bidding prices for that sub-placement and shows on
 * the UI thread, onAdImpression reports revenue, and onFinishClearCache destroys the interstitial.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.common.common.utils.AdMathUtils;
import com.jh.report.PriceReportManager;
import com.jh.utils.ApplovinExchangeUtils;
import com.jh.utils.LogUtil;
import com.jh.utils.PurchaseReporter;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.interstitial.InterstitialAdListener;
import com.tradplus.ads.open.interstitial.TPInterstitial;

import listeners.InterstitialListenerSet;

import java.util.UUID;

public class TradPlusInterstitialAdapter extends BaseAdAdapter {
    public static final int ADPLAT_ID = 744;
    /**
     * Prefixed with the platform id in every log line.
     */
    private static final String TAG = "------Tradplus Inter ";
    // 广告id
    private String mPid;
    // 三方SDK正常时广告价格
    private double ecpm = 0;
    private TPInterstitial tpInterstitial;
    /**
     * Set only by getFloorPrice for network ids 1 and 2, and reset to empty on each load.
     */
    private String adNetWorkName = "";
    /**
     * Ad source name of the most recent fill.
     */
    private String loadNetWorkName = "";
    //子平台id
    private String childPlacementId;
    /**
     * A new random UUID is assigned right after each loadAd call.
     */
    private String mediationUniqueId;
    /**
     * Child config looked up on fill for mPid and the sub-placement; null again at the start of
     * every load.
     */
    private PlatformConfigs.AdNetworkConfig adNetworkConfig;

    public TradPlusInterstitialAdapter(Context context, PlatformConfigs.AdzConfigHolder adzConfigHolder, PlatformConfigs.AdConfigHolder adConfigHolder, InterstitialListenerSet listenerSet) {
        super(context, adzConfigHolder, adConfigHolder, listenerSet);
    }

    private double getChildPrice(TPAdInfo tpAdInfo) {
        // Only network id "2" has a stored child price, looked up by its sub-placement and mPid;
        // every other network gets 0.
        if ("2".equalsIgnoreCase(tpAdInfo.adNetworkId)) {
            String placementId = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo, adzConfig.adzType);
            return PriceReportManager.getInstance().getChildPrice(placementId, mPid);
        }
        return 0;
    }

    private double getFloorPrice(String adNetworkId, double adPrice) {
        // Bidding adapters fall back to floorPrice; waterfall adapters fall back to the configured
        // price.
        double price = isBidding() ? floorPrice : adPlatConfig.price;
        // For ids 1 and 2 the real fill price is reported first and the network id remembered,
        // then the floor replaces it; other networks keep their own price.
        if ("2".equalsIgnoreCase(adNetworkId) || "1".equalsIgnoreCase(adNetworkId)) {
            reportFilledValueEvent(adNetworkId, childPlacementId, adPrice);
            adNetWorkName = adNetworkId;
            return price;
        }
        return adPrice;
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

    private void setWFPlatformId(String networkName) {
        // Data reporting is enabled, and the request reported, only for TradPlus main network
        // names.
        if (ApplovinExchangeUtils.isTradPlusMainNetworkNames(networkName)) {
            canReportData = true;
            reportRequestAd();
        } else {
            canReportData = false;
        }
    }

    @Override
    protected PlatformConfigs.AdNetworkConfig getAdNetworkConfig() {
        return adNetworkConfig;
    }

    @Override
    protected String getAdNetworkName() {
        return adNetWorkName;
    }

    @Override
    public String getLoadNetWorkName() {
        return loadNetWorkName;
    }

    @Override
    protected int getMediationType() {
        return 6;
    }

    @Override
    public boolean isLoaded() {
        // Ready only while an interstitial exists and TradPlus reports it ready; false after
        // onFinishClearCache.
        return tpInterstitial != null && tpInterstitial.isReady();
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        String content = adPlatConfig.adIdVals;
        String[] ids = content.split(",");
        // Both ids are required: "key,pid" gives app key "key" and placement "pid", while "key"
        // alone fails.
        if (ids.length < 2) {
            return false;
        }
        String appKey = ids[0];
        String placementId = ids[1];
        log("appkey : " + appKey);
        log("pid : " + placementId);
        // mPid is stored before the empty check, so it holds the parsed value even when the
        // request is rejected.
        mPid = placementId;

        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(placementId)) {
            return false;
        }

        if (ctx != null && !((Activity) ctx).isFinishing()) {
            TradPlusSdkManager.getInstance().initSDK(ctx, appKey, new SdkCallbacks.SdkInitCallback() {
                @Override
                public void onInitSucceed(Object o) {
                    log("start load");
                    // Values from a previous fill are cleared before the new load, so they cannot
                    // be reported for it.
                    adNetworkConfig = null;
                    ecpm = 0;
                    adNetWorkName = "";
                    tpInterstitial = new TPInterstitial((Activity) ctx, placementId);
                    tpInterstitial.setAdListener(new InterstitialAdListener() {

                        public void onAdLoaded(TPAdInfo tpAdInfo) {
                            // Callbacks that arrive after a timeout or after the activity finishes
                            // are ignored.
                            if (isTimeOut || null == ctx || ((Activity) ctx).isFinishing()) {
                                return;
                            }
                            if (null == tpAdInfo) {
                                notifyRequestAdFail(-999, "");
                                return;
                            }
                            log(" onAdLoaded adSourceName " + tpAdInfo.adSourceName + " adSourceId " + tpAdInfo.adSourceId + " ecpm " + tpAdInfo.ecpm + " isBiddingNetwork " + tpAdInfo.isBiddingNetwork);
                            double childPrice = getChildPrice(tpAdInfo);
                            // Unparseable ecpm counts as 0. For example, ecpm "1.5" with child
                            // price 2.0 gives 2.0, which becomes 0.002 after division by 1000.
                            double filledPrice = Math.max(AdMathUtils.parseDouble(tpAdInfo.ecpm,0), childPrice);
                            ecpm = filledPrice / 1000f;
                            childPlacementId = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo, adzConfig.adzType);
                            loadNetWorkName = tpAdInfo.adSourceName;
                            adNetworkConfig = PriceReportManager.getInstance().getChildConfig(mPid, childPlacementId);
                            setWFPlatformId(tpAdInfo.adSourceName);
                            // A price at or below the configured price goes through getFloorPrice.
                            // For example, 0.002 against 0.003 becomes the floor for ids 1 and 2
                            // and stays 0.002 for others.
                            if (ecpm <= adPlatConfig.price) {
                                ecpm = getFloorPrice(tpAdInfo.adNetworkId, ecpm);
                            }
                            notifyRequestAdSuccess();
                        }

                        public void onAdImpression(TPAdInfo tpAdInfo) {
                            log("onAdImpression");
                            notifyShowAd();
                            // The impression ecpm is divided by 1000 to get revenue per
                            // impression; if it is missing or zero, the adapter's own ad price is
                            // used.
                            double revenue = AdMathUtils.parseDouble(tpAdInfo.ecpm,0);
                            revenue /= 1000;
                            revenue = revenue > 0 ? revenue : getAdPrice();
                            reportAdRevenue(tpAdInfo, revenue);
                        }

                        public void onAdFailed(TPAdError tpAdError) {
                            if (isTimeOut || null == ctx || ((Activity) ctx).isFinishing()) {
                                return;
                            }
                            String msg = " onAdLoadFailed 请求失败 " + "code:" + tpAdError.getErrorCode() + " msg " + tpAdError.getErrorMsg();
                            log(msg);
                            // The request is reported on failure too, since on fills
                            // setWFPlatformId reports it only for main networks.
                            reportRequestAd();
                            notifyRequestAdFail(tpAdError.getErrorCode(), tpAdError.getErrorMsg());
                        }

                        public void onAdClicked(TPAdInfo tpAdInfo) {
                            log("onAdClicked");
                            notifyClickAd();
                        }

                        public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {
                            log("onAdVideoError");
                            String sourceName = tpAdInfo.adSourceName;
                            // The show failure is marked by whether the source is a TradPlus main
                            // network.
                            setShowFailMainPlat(ApplovinExchangeUtils.isTradPlusMainNetworkNames(sourceName));
                            notifyShowAdError(tpAdError.getErrorCode(), tpAdError.getErrorMsg());
                        }

                        public void onAdVideoStart(TPAdInfo tpAdInfo) {
                        }

                        public void onAdVideoEnd(TPAdInfo tpAdInfo) {
                        }

                        public void onAdClosed(TPAdInfo tpAdInfo) {
                            log("onAdClosed");
                            notifyCloseAd();
                        }
                    });
                    // The union request and rotation time are recorded before loadAd starts the
                    // request.
                    reportUnionRequest();//记录联运广告源请求
                    setRotaRequestTime();
                    tpInterstitial.loadAd();
                    mediationUniqueId = UUID.randomUUID().toString();
                }

                @Override
                public void onInitFail(Object o) {
                    // SDK init failure fails this request with code -999.
                    notifyRequestAdFail(-999, "init fail");
                }
            });
            // True means loading was started asynchronously; the result comes through the
            // listener.
            return true;
        }
        return false;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        // Bidding prices are saved under the sub-placement from the last fill before the show is
        // attempted.
        PriceReportManager.getInstance().saveBiddingPrice(childPlacementId, getAdPrice(), getLosePrice(), getLosePlat());
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked again on the UI thread because the interstitial may have
                // been cleared after startShowAd was called.
                if (tpInterstitial != null && tpInterstitial.isReady()) {
                    log(" showInterstitial ");
                    tpInterstitial.showAd((Activity) ctx, "");
                }
            }
        });
    }

    @Override
    public double getSDKPrice() {
        // Negative prices are reported as 0.
        return ecpm > 0 ? ecpm : 0;
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if (tpInterstitial != null) {
            tpInterstitial.onDestroy();
            // Clearing the field makes isLoaded false and stops a pending UI-thread show.
            tpInterstitial = null;
        }
    }

    public void reportAdRevenue(TPAdInfo tpAdInfo, double revenue) {
        // Written as !(revenue > 0), this also rejects NaN as well as zero and negative values.
        if (tpAdInfo == null || !(revenue > 0)) {
            return;
        }
        String adSourceName = tpAdInfo.adSourceName;
        PurchaseReporter.AdRevenueReport report = new PurchaseReporter.AdRevenueReport(
                revenue, adPlatConfig.platId, adzConfig.adzCode, adSourceName);
        report.setPrecisionTypeStr(tpAdInfo.ecpmPrecision);
        report.setRotaMessage(adzConfig.setId, adzConfig.flowGroupId, adzConfig.rotaId);
        report.setSecond_price_max(getMaxSecondPrice());
        report.setSecond_price_backup(getMaxSecondPriceBackUp());
        //用于广告质量体系的透传字段
        fillAdQualityReportContext(report);
        PurchaseReporter.getInstance().reportTradplusAppPurchase(report);
        // Revenue is sent in micro units, so 0.002 becomes "2000".
        String price = AdMathUtils.doubleToString(revenue * 1000000);
        // Main networks go to reportAdvPrice with type 1, other non-"Max" sources go to the
        // per-placement price report, and "Max" sources get neither; the union price is reported
        // in every case.
        if (ApplovinExchangeUtils.isTradPlusMainNetworkNames(adSourceName)) {
            reportAdvPrice(price, 1);
        } else if (!TextUtils.equals(adSourceName, "Max")) {
            String placementId = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo, adzConfig.adzType);
            PriceReportManager.getInstance().reportPrice(placementId, price, mPid);
        }
        reportUnionAdvPrice(price);
    }
}

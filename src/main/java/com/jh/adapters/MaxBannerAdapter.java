/*
 * Drives one banner unit through the MAX mediation view: startRequestAd checks the page and SDK
 * state, builds or reuses a MaxAdView for the first configured id, and starts a load. The view's
 * listeners record the child network that filled, set price and report parameters, and notify the
 * base class of success or failure. isLoadBack lets only the first load result of each request
 * count. startShowAd attaches the view on the UI thread. Revenue callbacks run two seconds late
 * and are matched with the display callback through the base class's show and revenue flags before
 * reportAdsRevenue sends price and revenue.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.adv.core.AdsManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.common.common.utils.AdMathUtils;
import com.common.common.utils.ScreenUtils;
import com.jh.bean.MaxPriceBean;
import com.jh.report.AdReportManager;
import com.jh.utils.ApplovinExchangeUtils;
import com.jh.utils.MaxBiddingReportHelper;
import com.jh.utils.MaxPriceCalculator;
import com.jh.utils.PlatIdUtils;
import com.jh.utils.PurchaseReporter;
import callback.AdCallback;
import config.AdConfigHolder;
import config.AdNetworkConfig;
import config.AdPlatConfig;
import app.facade.AdReportHub;

import java.util.HashMap;

public class MaxBannerAdapter extends BannerAdapterBase {
    private MaxAdView bannerAdView;
    // 真实广告名称
    private String mBannerLoadName = "";
    public static final int ADPLAT_ID = 760;
    public static final int ADPLAT_C2S_ID = 859;
    /**
     * Pixel height worked out in startRequestAd from the adaptive dp height; showBannerView uses
     * it as the layout height.
     */
    private int mBannerHeight; // max 广告的高度
    /**
     * Reset to false on each request; the first of onAdLoaded or onAdLoadFailed sets it, so later
     * load callbacks on the same view do not notify again.
     */
    private boolean isLoadBack;  //是否回调状态
    /**
     * Id the current bannerAdView was built with; a different first id in the config forces a new
     * view.
     */
    private String mPid;
    /**
     * Last ad from the revenue callback, kept so reportJhAdvPrice can report it once the display
     * callback arrives.
     */
    private MaxAd maxRevenueAd = null;
    private String adNetWorkName = "";
    /**
     * Revenue of the loaded ad, possibly raised to the floor by isErrorMetaPrice; getSDKPrice
     * returns it.
     */
    private double ecpm = 0;

    /**
     * Resolved in onAdLoaded from the filling network and placement; used to save bid prices and
     * to key show reports.
     */
    private String childPlacementId; //子平台广告位 id，用于上报
    /**
     * Network whose revenue is reported only after the display callback has confirmed a show.
     */
    private String ZMaticooNetWorkName = "ZMaticoo";

    /**
     * Looked up from childPlacementId; null when no entry matches, in which case setBidPlatformId
     * turns bid reporting off.
     */
    private AdNetworkConfig mVirIds = null;//当前id 轮询配置下的网络平台信息

    //上报附加参数（子平台 id 等）
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();


    public MaxBannerAdapter(ViewGroup viewGroup, Context context, AdPlatConfig adPlatConfig, AdConfigHolder configHolder, AdCallback adCallback) {
        super(viewGroup, context, adPlatConfig, configHolder, adCallback);

    }

    private void log(String msg) {
    }


    @Override
    protected int getMediationType() {
        return 3;//max == 3
    }


    /**
     * 预加载开关
     * true 表示开启预加载功能，false 表示开启非预加载功能；
     */
    @Override
    public boolean isCacheRequest() {
        return false;
    }


    @Override
    public double getSDKPrice() {
        return ecpm;
    }

    @Override
    protected String getAdNetworkName() {
        return adNetWorkName;
    }

    @Override
    public HashMap<String, Object> getExtraCreativeInfo(int reportAdType) {
        // Returns null instead of an empty map when the hub adds nothing for mPid.
        HashMap<String, Object> data = new HashMap<String, Object>();
        AdReportHub.getInstance().fillExtraCreativeInfo(data, mPid, reportAdType);
        if (data.isEmpty()) {
            return null;
        }
        return data;
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }


    @Override
    public boolean startRequestAd() {
        // Drops platform parameters from the previous fill so they don't attach to this request's
        // reports.
        extraReportParameter.clear();
        // Only the first comma-separated id is used; "," splits to an empty array and is rejected
        // here, while "" splits to one empty string and is rejected by the isEmpty check below.
        String[] idArr = adPlatConfig.adIdVals.split(",");
        if(idArr.length < 1){
            return false;
        }
        String applovinPid = idArr[0];
        log("广告开始 pid : " + applovinPid);

        if (TextUtils.isEmpty(applovinPid)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {   //判断页面销毁之后
            return false;
        }
        if (!ApplovinSdkManager.getInstance().InitAtRequest()){
            return false;
        }
        // The SDK must be initialised before a load; if it is not, init is started with provider
        // "max" and this request fails, so a later request can go ahead.
        if (!ApplovinSdkManager.getInstance().isInit()) {
            ApplovinSdkManager.getInstance().setMediationProvider("max");
            ApplovinSdkManager.getInstance().initSDK(ctx, "", null);
            return false;
        }

        // Per-request state is cleared so values from an earlier fill don't leak into this fill's
        // reports.
        setCreativeId("");
        isLoadBack = false;
        ecpm = 0; // 清空ecpm
        adNetWorkName = "";
        // The view and its listeners are built once per id; a repeat request with the same id only
        // refreshes the floor price and reloads.
        if (bannerAdView == null || !TextUtils.equals(applovinPid, mPid)) {
            mPid = applovinPid;
            int bannerHeight;
            MaxAdViewConfiguration config = null;
            // Portrait measures the adaptive height for the activity's width; landscape measures
            // it for a fixed 360 dp width, the same width showBannerView uses.
            if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
                bannerHeight = MaxAdFormat.BANNER.getAdaptiveSize((Activity) ctx).getHeight();
                config = MaxAdViewConfiguration.builder()
                        .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
                        .build();
            } else {
                bannerHeight = MaxAdFormat.BANNER.getAdaptiveSize(360, ctx).getHeight();
                config = MaxAdViewConfiguration.builder()
                        .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
                        .setAdaptiveWidth(360)
                        .build();

            }

            // Height from the SDK is in dp; for example 50 dp at density 3 becomes 150 px.
            mBannerHeight = AppLovinSdkUtils.dpToPx(ctx, bannerHeight);
            bannerAdView = new MaxAdView(applovinPid, config);
            bannerAdView.setAdReviewListener(new MaxAdReviewListener() {
                @Override
                public void onCreativeIdGenerated(@NonNull String creativeId, @NonNull MaxAd maxAd) {
                    log("creativeId:" + creativeId);
                    setCreativeId(creativeId);
                }
            });
            bannerAdView.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    log(" Banner onAdLoaded : ");
                    AdReportHub.getInstance().recordAd(ad);
                    // recordAd above still runs for repeat loads, but price, platform state and
                    // notifications are handled only once per request.
                    if (isLoadBack){
                        return;
                    }
                    isLoadBack = true;

                    if (ad.getNetworkName() != null) {
                        mBannerLoadName = ad.getNetworkName();
                    }
                    log(" Banner Loaded name : " + mBannerLoadName + " pid " + ad.getNetworkPlacement());

                    // Order matters: mVirIds is looked up by the childPlacementId resolved just
                    // before it.
                    childPlacementId = MaxBiddingReportHelper.getInstance().getMaxBiddingReportPid(mBannerLoadName, ad.getNetworkPlacement(), adzConfig, mPid, isBidding());
                    mVirIds = MaxBiddingReportHelper.getInstance().getMaxVirIdsByUnitid(childPlacementId, mPid);

                    ecpm = ad.getRevenue();
                    // isErrorMetaPrice may lift ecpm to the floor; in that case, or when revenue
                    // is zero or negative, the raw revenue goes out as a filled-value event and
                    // the network name is exposed through getAdNetworkName.
                    if (isErrorMetaPrice() || ecpm <= 0) {
                        reportFilledValueEvent(mBannerLoadName, childPlacementId, ad.getRevenue());
                        adNetWorkName = mBannerLoadName;
                    }


                    MaxPriceBean priceBean = null;
                    // The platform id is set before the success notification, so
                    // extraReportParameter and the report flags are already in place. Bidding
                    // passes ecpm along; waterfall notifies without a price.
                    if (isBidding()) {
                        setBidPlatformId(mBannerLoadName);
                        priceBean = getMaxPriceBean(ad, mVirIds, ad.getRevenue());
                        setMaxPriceMessage(priceBean);
                        notifyRequestAdSuccess(ecpm);
                        reportUnionBidRequestSuccess(ecpm);
                    } else {
                        setWFPlatformId(mBannerLoadName);
                        priceBean = getMaxPriceBean(ad, mVirIds, ad.getRevenue());
                        setMaxPriceMessage(priceBean);
                        notifyRequestAdSuccess();
                    }
                    reportMaxBidPriceRequestSuccess(priceBean.getMaxPriceSuccessPlat(), childPlacementId, mPid);
                }

                @Override
                public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                    log(" Banner onAdLoadFailed code: " + error.getCode() + " msg: " + error.getMessage());
                    if (isLoadBack){
                        return;
                    }
                    isLoadBack = true;

                    // On the waterfall path the request report otherwise comes from
                    // setWFPlatformId, which only runs on success, so a failure reports it here.
                    if (!isBidding()) {
                        reportRequestAd();
                    }
                    notifyRequestAdFail(error.getCode(), error.getMessage());
                }

                @Override
                public void onAdClicked(final MaxAd ad) {
                    log(" Banner onAdClicked : ");
                    AdReportHub.getInstance().recordAd(ad);
                    notifyClickAd();
                }

                @Override
                public void onAdExpanded(final MaxAd ad) {
                    log(" Banner onAdExpanded : ");
                }

                @Override
                public void onAdCollapsed(final MaxAd ad) {
                    log(" Banner onAdCollapsed : ");
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    log(" Banner onAdDisplayed : ");
                    AdReportHub.getInstance().recordAd(ad);
                    setSdkShowCallback(true);
                    reportJhAdvPrice();

                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    AdReportHub.getInstance().recordAd(ad);
                    log(" Banner onAdDisplayFailed : ");
                    // Marks the show failure as belonging to the main platform when the network is
                    // AppLovin's own or its exchange.
                    setShowFailMainPlat(ApplovinExchangeUtils.isMaxApplovin(ad.getNetworkName()) || ApplovinExchangeUtils.isMaxApplovinExchange(ad.getNetworkName()));
                    notifyShowAdError(error.getCode(), error.getMessage());
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    log(" Banner onAdHidden : ");
                    AdReportHub.getInstance().recordAd(ad);
                    notifyCloseAd();
                }
            });

            bannerAdView.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(@NonNull MaxAd ad) {
                    AdReportHub.getInstance().recordAd(ad);
                    log("onAdRevenuePaid " + ad);
                    // Handled after 2000 ms. Other networks report revenue straight away. ZMaticoo
                    // reports only if the display callback has already fired; otherwise the ad
                    // waits in maxRevenueAd for reportJhAdvPrice, which onAdDisplayed calls.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setSdkRevenueCallback(true);
                            maxRevenueAd = ad;
                            if (ad != null) {
                                if (TextUtils.equals(ad.getNetworkName(), ZMaticooNetWorkName)) {
                                    if (isSdkShowCallback()) {
                                        reportJhAdvPrice();
                                    }
                                } else {
                                    //缓存平台非Zmaticoo 直接上报价格新事件
                                    log("缓存平台非Zmaticoo 直接上报价格新事件");
                                    reportAdsRevenue(ad);
                                }
                            }
                        }
                    }, 2000L);
                }
            });


            bannerAdView.setExtraParameter("adaptive_banner", "true");
            backFloorPriceToMax(bannerAdView);

            // The view is handed to the Amazon bid manager before its first loadAd.
            MaxAmazonBidManager.getInstance().addMaxAmazonBanner(ctx, adzConfig, bannerAdView);

            bannerAdView.loadAd();
        } else {
            backFloorPriceToMax(bannerAdView);
            bannerAdView.loadAd();
        }
        // 停止自动刷新
        stopBannerRefresh();

        // Request events are reported after the load has started: child and union bid requests
        // when bidding, a union request otherwise.
        if (isBidding()) {
            reportChildBidRequest();
            reportUnionBidRequest();
        } else {
            reportUnionRequest();
        }
        setRotaRequestTime();
        return true;
    }


    /**
     * Facebook 返回的价格低于底价时按底价处理
     */
    private boolean isErrorMetaPrice() {
        // Example: with a floor of 0.5 and a Facebook fill at 0.2, ecpm becomes 0.5 and true is
        // returned; other networks are never changed.
        double floorPrice = getBidOrWfFloorPrice();
        if (ecpm < floorPrice && "Facebook".equalsIgnoreCase(mBannerLoadName)) {
            ecpm = floorPrice;
            return true;
        }
        return false;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;         //判断页面销毁之后
        }
        // Saves this fill's price, losing price and losing platform under the child placement
        // before the view is attached.
        AdReportManager.getInstance().saveBiddingPrice(childPlacementId,getAdPrice(),getLosePrice(),getLosePlat());
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showBannerView();
            }
        });
    }

    /**
     * 横屏时宽度固定 360
     */
    private void showBannerView() {
        RelativeLayout.LayoutParams bannerParams;
        // Portrait fills the parent's width; landscape uses 360 dp in pixels, matching the width
        // the height was measured for.
        if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
            bannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mBannerHeight);
        } else { // 横屏
            int horizontalWidth = ScreenUtils.dip2px(ctx, 360.0f);
            bannerParams = new RelativeLayout.LayoutParams(horizontalWidth, mBannerHeight);
        }
        bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // Fills from the two Google networks get an extra bottom margin supplied by
        // MaxPriceCalculator.
        if ("Google Admob".equalsIgnoreCase(mBannerLoadName) ||
                "Google Ad Manager".equalsIgnoreCase(mBannerLoadName)) {
            bannerParams.bottomMargin = MaxPriceCalculator.getAdmobBannerBottomMargin();
        }
        // The same view is reused across shows, so it is detached from any earlier parent before
        // addAdView.
        if (bannerAdView != null && bannerAdView.getParent() != null)
            ((ViewGroup) bannerAdView.getParent()).removeView(bannerAdView);
        addAdView(bannerAdView, bannerParams);
        notifyShowAd();
        tryReportApiAdsShow();
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache  ");

        // The view is detached, its listener dropped and the SDK view destroyed; nulling it makes
        // the next request build a fresh view.
        if (rootView != null && bannerAdView != null) {
            rootView.removeView(bannerAdView);
        }
        if (bannerAdView != null) {
            bannerAdView.setListener(null);
            bannerAdView.destroy();
            bannerAdView.removeAllViews();
            bannerAdView = null;
        }
    }

    @Override
    public void onPause() {
        if (bannerAdView != null) {
            bannerAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        if (bannerAdView != null) {
            bannerAdView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 展示时未回调 max sdk 的价格
     * 兜底上报平台价格
     */
    @Override
    public void reportJhAdvPrice() {
        log("reportJhAdvPrice isSdkRevenueCallback " + isSdkRevenueCallback() + " isSdkShowCallback " + isSdkShowCallback() + " maxRevenueAd " + maxRevenueAd);
        // Acts only when a revenue callback is pending and the ad came from ZMaticoo. The flag is
        // cleared first so the deferred task and onAdDisplayed cannot both report the same ad.
        MaxAd ad = maxRevenueAd;
        if (isSdkRevenueCallback() && ad != null) {
            setSdkRevenueCallback(false);
            if (TextUtils.equals(ad.getNetworkName(), ZMaticooNetWorkName)) {
                reportAdsRevenue(ad);
            }
        }
    }

    private void reportAdsRevenue(MaxAd ad) {
        setSdkRevenueCallback(false);
        // 上报 ad 价格
        AdsManager.getInstance().ecpmCallBack(adzConfig.adzType, ad.getRevenue());
        String network = ad.getNetworkName();
        // canReport applies the zone's price filter for the platform mapped from the network name.
        boolean canReport = MaxPriceCalculator.canReportPurchase(ad.getRevenue(), MaxPriceCalculator.getAdzPlatByName(network), adzConfig.priceFilterMap);
        boolean isMax = ApplovinExchangeUtils.isMaxMainNetWorkName(network);
        // Other networks count as shown at once; ZMaticoo counts only after onAdDisplayed has set
        // the show flag.
        boolean isShowConfirmed = isSdkShowCallback() || !TextUtils.equals(ZMaticooNetWorkName, network);
        String reportPid = ReportPidResolver.getReportPid(ad, adzConfig, isBidding());
        if (canReport) {
            if (ad.getRevenue() > 0) {
                // Revenue is scaled by a million, so 0.0025 becomes about 2500 before conversion
                // to a string.
                String bidPrice = AdMathUtils.doubleToString(ad.getRevenue() * 1000000); // 价格乘以 1000000 后转字符串
                // An unconfirmed ZMaticoo show still reports a price event, but with "0".
                if (!isShowConfirmed) {
                    bidPrice = "0";
                }
                // MAX's main network reports through reportAdvPrice; other networks report through
                // AdReportManager under the resolved pid.
                if (isMax) {
                    reportAdvPrice(bidPrice, 1);
                } else {
                    AdReportManager.getInstance().reportPrice(reportPid, bidPrice, mPid, creativeId);
                }
                reportUnionAdvPrice(bidPrice);
            }
        }
        // end  上报广告平台价格
        // 上报收益
        PurchaseReporter.AdRevenueReport adRevenueReport = new PurchaseReporter.AdRevenueReport(ad.getRevenue(), adPlatConfig.platId, adzConfig.adzCode, network);
        // Revenue is flagged invalid when the display callback has not fired.
        adRevenueReport.setInvalidRevenue(!isSdkShowCallback());
        adRevenueReport.setPrecisionTypeStr(ad.getRevenuePrecision());
        adRevenueReport.setCreativeIdPrimary(creativeId);
        adRevenueReport.setRotaMessage(adzConfig.setId, adzConfig.flowGroupId, adzConfig.rotaId);
        adRevenueReport.setSecond_price_max(getMaxSecondPrice());
        adRevenueReport.setSecond_price_backup(getMaxSecondPriceBackUp());
        adRevenueReport.setShowType(getShowType());
        String creative = ad.getCreativeId();
        if (creative != null) {
            adRevenueReport.setCreativeId(creative);
        }
        if (isMax) {
            adRevenueReport.setCreativeIdSdk(creativeId);
        } else {
            adRevenueReport.setCreativeIdSdk(AdReportManager.getInstance().getCreativeId(reportPid));
        }

        // The purchase is reported as valid only when the filter passed and the show is confirmed.
        PurchaseReporter.getInstance().reportMaxAppPurchase(adRevenueReport, canReport && isShowConfirmed);
        // Clears the show flag so the next revenue needs its own display callback.
        setSdkShowCallback(false);
    }

    // 竞价需要的 平台ID
    private void setBidPlatformId(String netWorkName) {
        // AppLovin itself adds no parameters; its exchange gets the exchange platform id; any
        // other network is reported under the ids from mVirIds, with bid reporting set by
        // mVirIds.bidding.
        if (ApplovinExchangeUtils.isMaxApplovin(netWorkName)) {
            canReportData = true;
        } else if (ApplovinExchangeUtils.isMaxApplovinExchange(netWorkName)) {  // 针对max 的交换平台固定设置 id 871
            extraReportParameter.put("platformId", getMaxExchangePlatId());
            extraReportParameter.put("isSubPlat", 3);
            extraReportParameter.put("pPlatId", adPlatConfig.platId);
            canReportData = true;
        } else {
            canReportData = false;
            // No config entry for the child placement: bid reporting is off and no parameters are
            // added.
            if (mVirIds == null) {
                canReportBidding = false;
                return;
            }
            if (mVirIds.bidding == 1) {
                // 上报 竞价请求事件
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

    private void setWFPlatformId(String netWorkName) {
        // Only AppLovin and its exchange report the request here; other waterfall fills set
        // canReportData false and report nothing at this point.
        if (ApplovinExchangeUtils.isMaxApplovin(netWorkName)) {
            canReportData = true;
            reportRequestAd();
        } else if (ApplovinExchangeUtils.isMaxApplovinExchange(netWorkName)) {  // 针对max 的交换平台固定设置 id 805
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
        return isBidding() ? 871 : 805;
    }

    private void stopBannerRefresh() {
        if (bannerAdView != null) {
            // Called after each loadAd, so the loaded banner stays up until the next explicit
            // request instead of being refreshed by the view.
            bannerAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            bannerAdView.stopAutoRefresh();
        }
    }

    private void tryReportApiAdsShow() {
        // 子平台为 528 时上报展示
        boolean isAmazon = mVirIds != null && PlatIdUtils.getRealPlatId(mVirIds.platformId) == 528;
        // Local copies make the emptiness check and the report use the same values.
        String childPlacementIdChecked = childPlacementId;
        String pidChecked = mPid;
        if (isAmazon && !TextUtils.isEmpty(childPlacementIdChecked) && !TextUtils.isEmpty(pidChecked)) {
            log(" tryReportApiAdsShow childPlacementId " + childPlacementId + " pid " + mPid);
            AdReportManager.getInstance().reportShowAd(childPlacementIdChecked, "", pidChecked);
        }
    }

    /**
     * 探价
     * 设置底价
     */
    public void backFloorPriceToMax(final MaxAdView adView) {
        // A non-negative explore price always becomes the floor. Otherwise a floor is set only
        // when the zone's SetMaxIdPrice parameter is "1"; for example, an explore price of -1 with
        // the parameter "0" sets no floor.
        double price = getExplorePrice();
        if (price >= 0) {
            log(" 横幅 探价设置底价 explorePrice " + price);
            MaxInterstitialHelper.setBannerBackFloorPriceToMax(adView, price);
        } else {
            // 底价
            if (TextUtils.equals(adzConfig.customParams.get("SetMaxIdPrice"), "1")) {
                MaxInterstitialHelper.setBannerBackFloorPriceToMax(adView, getBidOrWfFloorPrice());
            }
        }
    }
}

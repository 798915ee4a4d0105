/*
 * Loads and shows a Pangle rewarded video through the shared video adapter base, acting either as
 * a waterfall source or as a bidder depending on isBidding. startRequestAd initialises the SDK,
 * then resets per-request state and loads with the shared load callback. That callback checks the
 * ad and its winning ecpm info, may reject it below the floor, looks up virtual ids and fills the
 * reporting flags and extraReportParameter before reporting success. The interaction callback
 * turns show, click, dismiss, reward and revenue events into base notifications, with revenue sent
 * through reportAdRevenue. startShowAd shows the ad on the UI thread once it is ready.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.api.model.PAGAdEcpmInfo;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.model.PAGRevenueInfo;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadCallback;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest;
import com.common.common.utils.AdMathUtils;
import com.jh.utils.LogUtil;
import com.jh.utils.MaxBiddingReportHelper;
import com.jh.utils.PurchaseReporter;

import java.util.HashMap;

import callback.AdCallback2;
import config.AdConfigHolder;
import config.AdNetworkConfig;
import config.AdSourceSettings;

public class PangleRewardedVideoAdapter extends VideoAdapterBase {
    public static final int ADPLAT_ID = 393;
    public static final int ADPLAT_C2S_ID = 439;
    private PAGRewardedAd pagRewardedAd;
    private String childPlacementId;
    private String jhId;
    /**
     * Revenue of the last loaded ad, parsed from its ecpm info. It is reset to 0 for each request
     * and becomes 0 when the text does not parse.
     */
    private double ecpm = 0;
    /**
     * Id mapping looked up for each loaded ad from its child placement and jhId. It stays null
     * when no mapping is found, which changes how the platform-id setters fill report data.
     */
    private AdNetworkConfig mVirIds = null;

    public PangleRewardedVideoAdapter(Context context, AdSourceSettings adPlatConfig,
                                      AdConfigHolder adConfigHolder, AdCallback2 adapterListener) {
        super(context, adPlatConfig,adConfigHolder, adapterListener);
    }

    private void log(String msg){
        String tag;
        if(isBidding()){
            tag = adPlatConfig.platId+ "------PangleJH C2S Video ";
        }else {
            tag = adPlatConfig.platId+ "------PangleJH Video ";
        }
        LogUtil.LogDByDebug(tag + msg);
    }
    /**
     * One listener serves every request. Both callbacks return early after a timeout or once the
     * activity is finishing, so late results notify nothing.
     */
    private PAGRewardedAdLoadCallback loadListener = new PAGRewardedAdLoadCallback(){

        @Override
        public void onError(@NonNull PAGErrorModel model) {
            //请求失败
            if(isTimeOut||ctx == null || ((Activity)ctx).isFinishing()) {
                return;
            }

            String msg = "onError";
            if (model != null) {
                msg =  " onAdLoadFailed 请求失败 code:" +model.getErrorCode() + " msg "+model.getErrorMessage();

            }
            log(msg);
            // Waterfall mode reports the request on failure; bidding mode skips that report.
            if(!isBidding()){
                reportRequestAd();
            }

            notifyRequestAdFail(model.getErrorCode(),model.getErrorMessage());
        }

        @Override
        public void onAdLoaded(PAGRewardedAd ad) {

            if(isTimeOut ||ctx == null || ((Activity)ctx).isFinishing()) {
                return;
            }
            log(" onAdLoaded ");
            if(ad == null){
                log(" ad is null");
                if(!isBidding()){
                    reportRequestAd();
                }
                notifyRequestAdFail(-999,"ad is null");
                return;
            }
            pagRewardedAd = ad;
            // The interaction callback is attached before the revenue checks; if a check fails,
            // pagRewardedAd is cleared, so isLoaded stays false.
            pagRewardedAd.setAdInteractionCallback(new PAGRewardedAdInteractionCallback(){
                @Override
                public void onAdShowed() {
                    log(" onAdShowed ");
                    notifyVideoStarted();
                }

                @Override
                public void onAdClicked() {
                    log(" onAdClicked");
                    notifyClickAd();
                }

                @Override
                public void onAdDismissed() {
                    log(" onAdDismissed");
                    notifyCloseVideoAd();
                }

                @Override
                public void onAdShowFailed(@NonNull PAGErrorModel model) {
                    int errorCode = 0;
                    String msg = "onAdShowFailed";
                    if (model != null) {
                        errorCode = model.getErrorCode();
                        msg = " onAdShowFailed "+model.getErrorCode() + " msg "+model.getErrorMessage();
                    }
                    log(msg);
                    notifyShowAdError(errorCode,msg);
                }

                @Override
                public void onUserEarnedReward(PAGRewardItem item) {
                    log(" onUserEarnedReward");
                    // The reward is notified before completion, with an empty reward string.
                    notifyVideoRewarded("");
                    notifyVideoCompleted();
                }

                @Override
                public void onUserEarnedRewardFail(@NonNull PAGErrorModel model) {
                    if (model != null) {
                        log(" onUserEarnedRewardFail "+model.getErrorCode() + " msg "+model.getErrorMessage());
                    }
                }

                @Override
                public void onAdReturnRevenue(PAGAdEcpmInfo info) {
                    log(" onAdReturnRevenue "+info);
                    if(info == null){
                        return;
                    }
                    // Prefers the revenue carried by the event. If it parses to 0 or less,
                    // including unparseable text with its default of 0, getAdPrice() is used
                    // instead. For example, "0.012" gives 0.012, while "" falls back to
                    // getAdPrice().
                    double ecpm = AdMathUtils.parseDouble(info.getRevenue(), 0);
                    reportAdRevenue(info, ecpm > 0 ? ecpm : getAdPrice());
                }
            });
            //判断网络返回的信息
            PAGRevenueInfo revenueInfo = pagRewardedAd.getPAGRevenueInfo();
            // Missing revenue info, or missing winning ecpm info below, counts as a load failure
            // and drops the ad.
            if (revenueInfo == null){
                log(" revenueInfo is null");
                if(!isBidding()){
                    reportRequestAd();
                }
                pagRewardedAd = null;
                notifyRequestAdFail(-999,"revenueInfo is null");
                return;
            }
            PAGAdEcpmInfo ecpmInfo =  revenueInfo.getWinEcpm();
            if(ecpmInfo == null){
                log(" ecpmInfo is null");
                if(!isBidding()){
                    reportRequestAd();
                }
                pagRewardedAd = null;
                notifyRequestAdFail(-999,"ecpmInfo is null");
                return;
            }
            log(" onAdLoaded adSourceName " + ecpmInfo.getAdnName() + " adSourceId "+ ecpmInfo.getPlacement()
                    + " ecpm " + ecpmInfo.getRevenue() + " isBiddingNetwork "+ecpmInfo.getBiddingType() + " jhID "+ecpmInfo.getAdUnit());
            log(" onAdLoaded getCpm " + ecpmInfo.getCpm() +" getCurrency "+ecpmInfo.getCurrency()+ " getAdFormat "+ecpmInfo.getAdFormat()+" getPrecision "+ecpmInfo.getPrecision());
            ecpm = AdMathUtils.parseDouble(ecpmInfo.getRevenue(),0);
            // The floor check applies only in waterfall mode, when reqOpzRule is 777 and ensure is
            // not 1. For example, an ecpm of 0.5 against a floor of 0.8 drops the ad and reports
            // failure. Bidding mode never applies this check.
            if(!isBidding()&& ecpm < getBidOrWfFloorPrice()
                    && adzConfig.reqOpzRule== 777 && adPlatConfig.ensure!=1) {
                reportRequestAd();
                pagRewardedAd = null;
                notifyRequestAdFail(-999," ecpmInfo below price ");
                return;
            }
            childPlacementId = ecpmInfo.getPlacement();
            // The mapping must be in place before the platform-id setters below, which read
            // mVirIds.
            mVirIds = MaxBiddingReportHelper.getInstance().getPangleVirIdsByUnionId(childPlacementId,jhId);
            // Bidding success carries ecpm as the bid price and is also reported as a union bid
            // success; waterfall success carries no price.
            if (isBidding()) {
                setBidPlatformId(ecpmInfo.getAdnName());
                notifyRequestAdSuccess(ecpm);
                reportUnionBidRequestSuccess(ecpm);
            }else {
                setWFPlatformId(ecpmInfo.getAdnName());
                notifyRequestAdSuccess();
            }

        }
    };

    /**
     * canReportData is true only when the winning network is named "pangle". canReportBidding
     * follows mVirIds.bidding == 1, and the five report entries are added only when a mapping
     * exists. When the winner is "pangle" and no mapping exists, canReportBidding keeps its
     * earlier value; for any other winner it is set to false.
     */
    private void setBidPlatformId(String adnName){
        if(TextUtils.equals(adnName,"pangle")){
            canReportData = true;
            if(mVirIds == null){
               return;
            }
            if(mVirIds.bidding == 1){
                canReportBidding = true;
            }else {
                canReportBidding = false;
            }
            extraReportParameter.put("platformId",mVirIds.platformId);
            extraReportParameter.put("adzPlat",mVirIds.adzPlat);
            extraReportParameter.put("adIdVals",mVirIds.virId);
            extraReportParameter.put("isSubPlat",getMediationType());
            extraReportParameter.put("pPlatId",adPlatConfig.platId);
        }else {
            canReportData = false;
            if(mVirIds == null){
                canReportBidding = false;
               return;
            }
            if(mVirIds.bidding == 1){
                canReportBidding = true;
            }else {
                canReportBidding = false;
            }
            extraReportParameter.put("platformId",mVirIds.platformId);
            extraReportParameter.put("adzPlat",mVirIds.adzPlat);
            extraReportParameter.put("adIdVals",mVirIds.virId);
            extraReportParameter.put("isSubPlat",getMediationType());
            extraReportParameter.put("pPlatId",adPlatConfig.platId);
        }
    }
    /**
     * In waterfall mode only a "pangle" winner enables data reporting and reports the request,
     * adding the five mapped entries first when a mapping exists. Any other winner only clears
     * canReportData.
     */
    private void setWFPlatformId(String adnName){
        if(TextUtils.equals(adnName,"pangle")){
            canReportData = true;
            if(mVirIds == null){
                reportRequestAd();
            }else {
                extraReportParameter.put("platformId",mVirIds.platformId);
                extraReportParameter.put("adzPlat",mVirIds.adzPlat);
                extraReportParameter.put("adIdVals",mVirIds.virId);
                extraReportParameter.put("isSubPlat",getMediationType());
                extraReportParameter.put("pPlatId",adPlatConfig.platId);
                reportRequestAd();
            }
        }else {
            canReportData = false;
        }
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return this.extraReportParameter;
    }
    @Override
    protected int getMediationType() {
        return 581;
    }
    @Override
    public boolean isLoaded() {
        // Requires both a kept ad and SDK readiness. The ad is cleared on rejected loads and in
        // onFinishClearCache.
        return pagRewardedAd != null && pagRewardedAd.isReady();
    }
    @Override
    public boolean isCacheRequest() {
        return false;
    }
    @Override
    public double getSDKPrice() {
        return ecpm > 0?ecpm:0;
    }
    /**
     * Cleared at the start of each request, so entries from a previous ad do not carry into
     * reports for the next one.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();
    /*****
     *  代码位实际赢价、胜出网络等数据上报数据到各渠道
     */
    public void reportAdRevenue(PAGAdEcpmInfo ecpmInfo, double price) {
        // The check !(price > 0) rejects zero, negative prices and NaN alike.
        if(ecpmInfo == null || !(price > 0)){
            return;
        }
        String loadPlatform = ecpmInfo.getAdnName();
        PurchaseReporter.AdRevenueReport adRevenueReport = new PurchaseReporter.AdRevenueReport(price,
                this.adPlatConfig.platId, this.adzConfig.adzCode, loadPlatform);
        adRevenueReport.setPrecisionTypeStr(ecpmInfo.getPrecision());
        adRevenueReport.setRotaMessage(adzConfig.setId, adzConfig.flowGroupId, adzConfig.rotaId);
        adRevenueReport.setSecond_price_max(getMaxSecondPrice());
        adRevenueReport.setSecond_price_backup(getMaxSecondPriceBackUp());
        fillAdQualityReportContext(adRevenueReport);
        PurchaseReporter.getInstance().reportPangleAppPurchase(adRevenueReport);
        // The price is scaled to millionths before conversion; for example, 0.0125 becomes 12500.
        String priceReport = AdMathUtils.valueToString(price * 1000000);
        // The advertiser price is reported only when the "pangle" network won, while the union
        // price is reported for every winner.
        if(TextUtils.equals(loadPlatform, "pangle")) {
            reportAdvPrice(priceReport,1); //adpTyp 1
        }
        reportUnionAdvPrice(priceReport);
    }
    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if(pagRewardedAd !=null) {
            pagRewardedAd = null;
        }
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        String adIdVals = adPlatConfig.adIdVals;
        String[] adIds = adIdVals.split(",");
        // Needs at least two comma fields: the app id at index 0 and the placement id at index 1.
        if (adIds.length < 2) {
            return false;
        }
        final String appId = adIds[0];
        final String pid = adIds[1];
        log("appkey : "+appId );
        log("pid : "+pid );
        if (TextUtils.isEmpty(appId)||TextUtils.isEmpty(pid) ||ctx == null || ((Activity)ctx).isFinishing()) {
            return false;
        }
        // The load happens inside the init callback, so the returned true means only that
        // initialisation was started.
        PangleSdkInit.getInstance().initSDK(ctx, appId, new SdkCallbacks.SdkInitCallback() {
            @Override
            public void onInitSucceed(Object val) {
                log("start load");
                // Per-request state is reset before loading so the previous ad's ecpm, ids and
                // report entries cannot leak into this request.
                extraReportParameter.clear();
                ecpm = 0;
                jhId = pid;
                mVirIds = null;
                PAGRewardedRequest rewardedRequest = new PAGRewardedRequest(ctx);
                PAGRewardedAd.loadAd(pid,rewardedRequest,loadListener);
                // Bidding reports both child and union bid requests; waterfall mode reports only
                // the union request.
                if(isBidding()){
                    reportChildBidRequest();
                    reportUnionBidRequest();
                }else {
                    reportUnionRequest();
                }
                setRotaRequestTime();
            }

            @Override
            public void onInitFail(Object msg) {
                // Init failure is reported as a load failure with code -999.
                notifyRequestAdFail(-999, "init fail");
            }
        });
        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");
        if(ctx == null || ((Activity)ctx).isFinishing()) {
            return;
        }
        ((Activity)ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows only if the ad is still ready; otherwise nothing is shown and no error is
                // notified.
                if(pagRewardedAd != null && pagRewardedAd.isReady()) {
                    log(" showVideo ");
                    pagRewardedAd.show((Activity) ctx);
                }

            }
        } );
    }
}

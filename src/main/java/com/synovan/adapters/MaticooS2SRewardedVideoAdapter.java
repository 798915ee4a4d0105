/*
 * Server-to-server bidding adapter for rewarded video that follows a fixed sequence. preLoadBid
 * builds a bid request, starting SDK initialization first if needed. onBidResult stores the bid
 * and its id, startRequestAd loads the ad for that bid id, and startShowAd shows it on the UI
 * thread. The placementId and requestId fields carry state between these steps, so calls made out
 * of order end quietly with an empty id or nothing loaded. One shared listener turns SDK callbacks
 * into the base class notify calls.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.maticoo.sdk.ad.video.RewardedVideoAd;
import com.maticoo.sdk.ad.video.RewardedVideoListener;
import com.maticoo.sdk.core.MaticooAds;
import com.zmaticoo.sdk.ads.rewardads.MaticooRewardInfo;
import com.zmaticoo.sdk.base.common.MaticooIds;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.Map;

import com.jh.utils.LogUtil;
import bidding.BidRequest;
import bidding.BidResult;
import adconfig.AdConfigHolder;
import adconfig.AdSourceSettings;
import adlistener.AdCallback2;

public class MaticooS2SRewardedVideoAdapter extends VideoAdapterBase {
    public static final int ADPLAT_S2S_ID = 256;// 聚合的 adapter id
    private static final String TAG = "------ZMaticoo S2S Video ";


    /**
     * Bid id from the last onBidResult. startRequestAd refuses to load while it is empty, and it
     * is passed to the SDK load call so the ad belongs to that bid.
     */
    private String requestId;
    /**
     * Last bid result. receiveBidResult forwards win and loss urls only when it is set.
     */
    private BidResult resultBidder;
    /**
     * Set in preLoadBid only after the SDK is initialized. Until then, every placement-keyed call
     * uses the empty string.
     */
    private String placementId = "";
    /**
     * Set by the first show failure so that only one show error is reported. Nothing in this class
     * clears it.
     */
    private boolean isReportShowError = false;


    public MaticooS2SRewardedVideoAdapter(Context ctx, AdSourceSettings adzConfigHolder, AdConfigHolder adPlatConfig, AdCallback2 adListenerSet) {
        super(ctx, adzConfigHolder, adPlatConfig, adListenerSet);
    }

    private void loadVideo() {
        log("loadVideo " );
        // The listener is registered for the placement before each load, so load results reach
        // this adapter's callbacks.
        RewardedVideoAd.setAdListener(placementId, mRewardedVideoListener);
        RewardedVideoAd.loadAd(placementId, requestId);
    }
    private void log(String msg) {
        // Prefixes the platform id and the tag so that log lines from different instances can be
        // told apart.
        msg = adPlatConfig.platId + TAG + msg;
        LogUtil.LogDByDebug(msg);
    }
    @Override
    public boolean isLoaded() {
        return RewardedVideoAd.isReady(placementId);
    }
    @Override
    public void onBidResult(BidResult bidResult) {
        log(" onBidResult");
        resultBidder = bidResult;
        this.requestId = bidResult.getBidId();
        notifyBidPrice(resultBidder.getPrice());
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        RewardedVideoAd.destroy(placementId);
    }
    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid:" + adPlatConfig.adIdVals);
        // Expects at least "appId,placementId". For example, "a1,p9" gives app id a1 and placement
        // p9, while "a1" alone returns null and produces no bid.
        String[] idvals = adPlatConfig.adIdVals.split(",");

        if (idvals.length < 2) {
            return null;
        }

        // When the SDK is not ready, this call only starts initialization and returns null.
        // Bidding begins on a later preLoadBid, once isInit is true.
        if (!MaticooInitManager.getInstance().isInit()) {
            MaticooInitManager.getInstance().initSDK(ctx, idvals[0], null);
            return null;
        }

        placementId = idvals[1];

        // The same timestamp is used to fetch the token and is sent in the request, so both carry
        // one value.
        long currentTime = System.currentTimeMillis();
        String bidToken = MaticooAds.getBiddingToken(placementId, currentTime);
        BidRequest request = new BidRequest()
                .setAppId(idvals[0])
                .setPlacementId(placementId)
                .setPlatId("163")
                .setAdzTag("" + adPlatConfig.platId)
                .setToken(bidToken)
                .setTimestamp(currentTime)
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType)
                ;

        // Floor reporting is on unless the custom param is exactly "0". A missing param compares
        // unequal to "0" and so also turns it on, sending the configured price as a USD floor.
        boolean isS2sReturnFloorPrice = !TextUtils.equals(adzConfig.customParams.get("s2s_return_floor_price"), "0");
        if (isS2sReturnFloorPrice) {
            request.setS2s_return_floor_price(isS2sReturnFloorPrice);
            request.setBidFloor(getConfigAdPrice());
            request.setBidFloorCur("USD");
        }
        return request;
    }

    @Override
    public void receiveBidResult(boolean isWinBidder, double price, String losUrl, Map<String, Object> ext) {
        // The base class handles the result first. Win and loss urls are forwarded only if a bid
        // result was received earlier.
        super.receiveBidResult(isWinBidder, price, losUrl, ext);
        if (resultBidder == null) {
            return;
        }
        notifyDisplayWinner(isWinBidder, resultBidder.getNurl(), resultBidder.getLurl(), price, losUrl);
    }

    @Override
    public boolean startRequestAd() {
        // ctx is cast to Activity, so it must be one. Loading also needs a bid id from
        // onBidResult.
        if (ctx == null || ((Activity)ctx).isFinishing() || TextUtils.isEmpty(requestId)) {
            return false;
        }
        log("startRequestAd " );
        // Returning true only means the load was started. Success or failure arrives through
        // mRewardedVideoListener.
        loadVideo();
        return true;
    }


    @Override
    public void startShowAd() {
        log("startShowAd");
        if (ctx == null || ((Activity)ctx).isFinishing()) {
            return;
        }
        ((Activity)ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLoaded()) {
                    RewardedVideoAd.showAd(placementId);
                }
            }
        });
    }

    /**
     * Single listener shared by every load of this adapter. It maps SDK events onto the base class
     * notifications.
     */
    private RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener() {
        @Override
        public void onRewardedVideoAdLoadSuccess(MaticooIds maticooIds) {
            log("onRewardedVideoAdLoadSuccess ");
            notifyRequestAdSuccess();
        }

        @Override
        public void onRewardedVideoAdLoadFailed(MaticooIds maticooIds, ComponentError componentError) {

            String error = "";
            if (componentError != null) {
                error = "errcode: " + componentError.getErrorCode() + " errMsg: " + componentError.getMessage();
            }
            log("onRewardedVideoAdLoadFailed " + error);
            // A missing error object is reported with code -999 and an empty message.
            if (componentError == null) {
                notifyRequestAdFail(-999, error);
                return;
            }
            notifyRequestAdFail(componentError.getErrorCode(), componentError.getMessage());
        }

        @Override
        public void onRewardedVideoAdShowed(MaticooIds maticooIds) {
        }

        @Override
        public void onRewardedVideoAdShowFailed(MaticooIds maticooIds, ComponentError componentError) {
            log("onRewardedVideoAdShowFailed ");
            if (isReportShowError) {
                return;
            }
            isReportShowError = true;
            notifyShowAdError(componentError.getErrorCode(), componentError.getMessage());
        }

        @Override
        public void onRewardedVideoAdClicked(MaticooIds maticooIds) {
            log("onRewardedVideoAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onRewardedVideoAdStarted(MaticooIds maticooIds) {
            log("onRewardedVideoAdStarted ");
            notifyVideoStarted();
        }

        // Completion is reported from onRewardedVideoAdRewarded, so this callback does nothing.
        @Override
        public void onRewardedVideoAdCompleted(MaticooIds maticooIds) {


        }

        @Override
        public void onRewardedVideoAdClosed(MaticooIds maticooIds) {
            log("onRewardedVideoAdClosed ");
            notifyCloseVideoAd();
        }

        @Override
        public void onRewardedVideoAdRewarded(MaticooIds maticooIds, MaticooRewardInfo maticooRewardInfo) {
            log("onRewardedVideoAdRewarded ");
            // The reward is signalled with an empty string, followed by completion, in that order.
            notifyVideoRewarded("");
            notifyVideoCompleted();
        }
    };

}

/*
 * Wraps Mintegral's header-bidding interstitial in the shared adapter lifecycle. preLoadBid reads
 * the unit id and makes sure the SDK is initialised; on the first call it only starts
 * initialisation and returns null. Otherwise it starts a BidManager bid. The bid callback stores
 * the response and reports its price through notifyBidPrice. receiveBidResult sends the win or
 * loss notice on that stored response. startRequestAd builds a handler on the UI thread and loads
 * it with the bid token, and videoListener turns SDK events into notify calls. startShowAd shows
 * only once the handler reports it is bid-ready. onFinishClearCache detaches the listener and
 * drops the handler.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.synovan.adapters.AdAdzConfig;
import adconfig.AdzConfigHolder;
import bid.BidRequest;
import listener.AdListenerSet;

import com.jh.utils.LogUtil;
import com.mbridge.msdk.mbbid.out.BidListennning;
import com.mbridge.msdk.mbbid.out.BidLossCode;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.mbbid.out.BidResponsed;
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler;
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

import java.util.Map;

/**
 * Mintegral client-to-server bidding interstitial. The bid is fetched first by preLoadBid and its
 * token is then used to load. responsed holds the last bid round's response, or null if it failed.
 */
public class MintegralC2SInterstitial extends BaseAdAdapter {
    /**
     * A new handler is created on each startRequestAd. It is null before the first request and
     * after onFinishClearCache, so isLoaded and startShowAd check it before use.
     */
    private MBBidNewInterstitialHandler mbBidInterstitialVideoHandler;
    public static final int ADPLAT_C2S_ID = 326;
    private BidResponsed responsed;
    /**
     * Set from the third comma-separated config value in preLoadBid and read again by
     * startRequestAd, so preLoadBid must have run before a request.
     */
    String unitId;

    public MintegralC2SInterstitial(Context context, AdzConfigHolder configHolder, AdAdzConfig adzConfig, AdListenerSet listenerSet) {
        super(context, configHolder, adzConfig, listenerSet);
    }

    private void log(String message) {
        String tag = adPlatConfig.platId + "------Mintegral C2S Inters ";
        LogUtil.LogDByDebug(tag + message);
    }

    @Override
    public boolean isLoaded() {
        // False before any request; true only when the handler exists and reports that the
        // bid-loaded ad is ready.
        return mbBidInterstitialVideoHandler != null && mbBidInterstitialVideoHandler.isBidReady();
    }

    @Override
    protected boolean isPreLoadBid() {
        return true;
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        if (mbBidInterstitialVideoHandler != null) {
            // The listener is detached before the reference is dropped, so the old handler is no
            // longer wired to this adapter's callbacks.
            mbBidInterstitialVideoHandler.setInterstitialVideoListener(null);
            mbBidInterstitialVideoHandler = null;
        }
    }


    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        // At least three comma-separated values are needed and only index 2 is used; "a,b,c" gives
        // unitId "c". String.split drops trailing empty strings, so "a,b," has length 2 and
        // returns null with no bid.
        String[] splits = adPlatConfig.adIdVals.split(",");
        if (splits.length < 3) {
            return null;
        }
        unitId = splits[2];
        // The cast assumes ctx is an Activity; a finishing Activity gets no bid.
        if (TextUtils.isEmpty(unitId) || ctx == null || ((Activity) ctx).isFinishing()) {
            return null;
        }
        // When the SDK is not initialised yet, this call only starts initialisation and returns
        // null, so the bid happens on a later preLoadBid call.
        if (!MintegralSdkManager2.getInstance().isInit()) {
            MintegralSdkManager2.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
            return null;
        }
        BidManager bidManager = new BidManager("", unitId);

        bidManager.setBidListener(new BidListennning() {
            @Override
            public void onFailed(String msg) {
                log("onFailed msg " + msg);
                // With responsed null, receiveBidResult sends no notice and startRequestAd starts
                // no load.
                responsed = null;
                // A price of 0.0 is how a failed bid round is reported.
                notifyBidPrice(0.0);
            }

            @Override
            public void onSuccessed(BidResponsed bidResponsed) {
                log("onSuccessed bidResponsed " + bidResponsed);
                if (bidResponsed != null
                        && !TextUtils.isEmpty(bidResponsed.getBidToken())
                        && !TextUtils.isEmpty(bidResponsed.getPrice())) {
                    // The price string is divided by 1000, so "2500" is reported as 2.5. A
                    // non-numeric string makes parseDouble throw NumberFormatException inside this
                    // callback.
                    double price = Double.parseDouble(bidResponsed.getPrice()) / 1000.0;
                    responsed = bidResponsed;
                    notifyBidPrice(price);
                } else {
                    responsed = null;
                    notifyBidPrice(0.0);
                }
            }
        });
        // The price arrives later through the listener. The BidRequest returned here is built with
        // no setters and only signals that a bid was started.
        bidManager.bid();
        return new BidRequest();
    }

    @Override
    public void receiveBidResult(boolean isWinner, double winnerPrice, String message, Map<String, Object> winnerExtra) {
        super.receiveBidResult(isWinner, winnerPrice, message, winnerExtra);
        // Notices go only to a stored successful bid; a failed or missing bid round sends nothing.
        if (responsed == null) return;
        if (isWinner) {
            responsed.sendWinNotice(ctx);
        } else {
            // Every loss is reported with the "price not highest" code, whatever the message says.
            responsed.sendLossNotice(ctx, BidLossCode.bidPriceNotHighest());
        }
    }

    /**
     * Load success is reported only from onResourceLoadSuccess; onLoadCampaignSuccess just logs.
     */
    private NewInterstitialListener videoListener = new NewInterstitialListener() {

        @Override
        public void onAdShow(MBridgeIds ids) {
            log("id: " + ids + " onAdShow 展示广告");
            notifyShowAd();
        }

        @Override
        public void onAdClose(MBridgeIds ids, RewardInfo rewardInfo) {
            log(" onAdClose 广播广告 " + ids);
            notifyCloseAd();
        }

        @Override
        public void onShowFail(MBridgeIds ids, String msg) {
            log("id: " + ids + " onShowFail 展示失败" + msg);
            notifyShowAdError(-999, msg);
            // A show failure is followed by notifyCloseAd, so a failed show ends the same way as a
            // closed ad.
            notifyCloseAd();
        }

        @Override
        public void onLoadCampaignSuccess(MBridgeIds ids) {
            log("onLoadCampaignSuccess:" + ids);
        }

        @Override
        public void onAdClicked(MBridgeIds ids) {
            log(" onAdClicked 点击广告" + ids);
            notifyClickAd();
        }

        @Override
        public void onResourceLoadSuccess(MBridgeIds ids) {
            log("onResourceLoadSuccess 请求成功" + ids);
            // A resource success counts only if the handler also reports bid-ready. The handler's
            // request id is then stored as the creative id. Otherwise the success is turned into a
            // failure with code -999.
            if (mbBidInterstitialVideoHandler != null && mbBidInterstitialVideoHandler.isBidReady()) {
                String requestId = mbBidInterstitialVideoHandler.getRequestId();
                log("creativeId:" + requestId);
                setCreativeId(requestId);
                notifyRequestAdSuccess();
            } else {
                notifyRequestAdFail(-999, "虽然返回成功，实际失败");
            }
        }

        @Override
        public void onResourceLoadFail(MBridgeIds ids, String errorMsg) {
            log("id: " + ids + "onResourceLoadFail 请求失败 errorCode :" + errorMsg);
            notifyRequestAdFail(-999, errorMsg);
        }

        @Override
        public void onEndcardShow(MBridgeIds ids) {
            log(" ==onEndcardShow==" + ids);
        }

        @Override
        public void onVideoComplete(MBridgeIds ids) {
            log(" onVideoComplete 视频播放完成" + ids);
        }

        @Override
        public void onAdCloseWithNIReward(MBridgeIds ids, RewardInfo rewardInfo) {
            log(" ==onAdCloseWithNIReward==  MBridgeIds :" + ids);
        }
    };


    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        // Same Activity cast and finishing check as in preLoadBid.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new handler is built for every request, using the unitId saved by preLoadBid.
                mbBidInterstitialVideoHandler = new MBBidNewInterstitialHandler(ctx, "", unitId);
                mbBidInterstitialVideoHandler.setInterstitialVideoListener(videoListener);
                // Without a stored bid response no load is started for this request.
                if (responsed != null) {
                    mbBidInterstitialVideoHandler.loadFromBid(responsed.getBidToken());
                }
            }
        });
        // True only means the work was posted to the UI thread; the load result comes through
        // videoListener.
        return true;
    }


    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) return;
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, because the handler may have been cleared or not
                // yet loaded when the post ran.
                if (mbBidInterstitialVideoHandler != null && mbBidInterstitialVideoHandler.isBidReady()) {
                    mbBidInterstitialVideoHandler.showFromBid();
                }
            }
        });
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        finish();
    }


}

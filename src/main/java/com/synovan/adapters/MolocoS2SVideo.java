/*
 * Runs a server-to-server bid for a Moloco rewarded interstitial, then loads and shows the ad from
 * the returned payload. preLoadBid initialises the SDK when needed and returns null that time.
 * Otherwise it fetches a bid token, blocking the calling thread for at most a configured wait, and
 * builds the BidRequest. onBidResult stores the server's result, payload and price and resets the
 * win-notice state. receiveBidResult reports a loss at once but only stores a win, which
 * notifyBidWinBeforeShow sends once just before show. startRequestAd creates the ad object and
 * loads it with the payload. Two listeners translate SDK events into notify calls, and the burl is
 * reported after a successful show.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.synovan.adapters.AdAdzConfig;
import adconfig.AdSourceSettings;
import bid.BidRequest;
import bid.BidResult;
import listener.AdCallback2;
import net.UrlReporter;
import threads.ThreadUtil;

import com.common.common.utils.AdMathUtils;
import com.jh.utils.LogUtil;
import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.MediationInfo;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.MolocoBidTokenListener;
import com.moloco.sdk.publisher.RewardedInterstitialAd;
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class MolocoS2SVideo extends VideoAdapterBase {

    public static final int ADPLAT_S2S_ID = 415;
    /**
     * Latest result from onBidResult, null until the first one. Its nurl, lurl and burl feed the
     * win, loss and show reports.
     */
    private BidResult resultBidder;

    /**
     * token is written only by a successful token callback. mPayload is copied from each bid
     * result and must be non-empty for startRequestAd to load.
     */
    private String token, mPayload;
    private RewardedInterstitialAd videoAd;
    private MediationInfo mediationInfo;

    /**
     * Pending win state: hasPendingWinNotice means pendingWinNurl and pendingWinWinnerPrice are
     * waiting, and winNoticeSent marks that the notice went out. onBidResult resets all four, so
     * each bid round sends at most one win notice.
     */
    private String pendingWinNurl;
    private double pendingWinWinnerPrice;
    private boolean hasPendingWinNotice;
    private boolean winNoticeSent;


    public MolocoS2SVideo(Context context, AdSourceSettings configHolder, AdAdzConfig adzConfig, AdCallback2 listenerSet) {
        super(context, configHolder, adzConfig, listenerSet);
    }

    private void log(String message) {
        String tag = adPlatConfig.platId + "------Moloco S2S Video ";
        LogUtil.LogDByDebug(tag + message);
    }

    @Override
    public boolean isLoaded() {
        if (videoAd != null) {
            log("isLoaded " + videoAd.isLoaded());
        }
        return videoAd != null && videoAd.isLoaded();
    }

    @Override
    public void onBidResult(BidResult bidResult) {
        log(" onBidResult");
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0;
        hasPendingWinNotice = false;
        winNoticeSent = false;
        resultBidder = bidResult;
        mPayload = resultBidder.getPayLoad();
        // The price is passed on as received, without the division by 1000 used for Mintegral
        // bids.
        notifyBidPrice(resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        if (videoAd != null) {
            // The ad is destroyed before the reference is dropped, and isLoaded turns false.
            videoAd.destroy();
            videoAd = null;
        }
    }

    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        // adIdVals must start with "appId,placementId"; with fewer than two values no bid request
        // is built.
        String[] split = adPlatConfig.adIdVals.split(",");
        if (split.length < 2) {
            log("参数配置错误 ");
            return null;
        }
        String appId = split[0];
        String placementId = split[1];
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
            return null;
        }
        // mediationInfo is rebuilt on each call and kept. getBidToken uses it here and
        // createRewardedInterstitial uses it later, so startRequestAd depends on an earlier
        // preLoadBid. If the SDK is not initialised, it is handed to the manager, initialisation
        // starts, and this round returns null.
        mediationInfo = new MediationInfo("Adv");
        if (!MolocoSdkManager.getInstance().isInit()) {
            MolocoSdkManager.getInstance().setMediationInfo(mediationInfo);
            MolocoSdkManager.getInstance().initSDK(ctx, appId, null);
            return null;
        }
        // A latch of count 1 lets this thread wait for the token callback, which counts it down on
        // success and on error.
        CountDownLatch latch = new CountDownLatch(1);
        log("Moloco getBidToken");
        Moloco.getBidToken(mediationInfo, ctx, new MolocoBidTokenListener() {
            @Override
            public void onBidTokenResult(@NonNull String bidToken, @Nullable MolocoAdError.ErrorType errorType) {
                if (errorType != null) {
                    log("onBidTokenResult errorCode " + errorType.getErrorCode() + " msg " + errorType.getDescription());
                } else {
                    token = bidToken;
                }
                if (latch != null) {
                    latch.countDown();
                }
            }
        });
        try {
            log("latch await");
            // The wait comes from the "moloco_token_wait_time" custom param, with 150 ms as the
            // fallback passed to toInt. A timeout is not treated as an error; the token check
            // below decides what happens.
            int waitMs = AdMathUtils.toInt(adzConfig.customParams.get("moloco_token_wait_time"), 150);
            latch.await(waitMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log("latch await exception " + e.toString());
            // The interrupt flag is restored before giving up, so callers up the stack can still
            // see the interrupt.
            Thread.currentThread().interrupt();
            return null;
        }

        // No token, whether from an error or one that did not arrive in time, means no bid request
        // this round.
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        log("Moloco getBidToken success ");
        BidRequest bidRequest = new BidRequest()
                .setAppId(appId).setPlacementId(placementId)
                .setIdVal(adPlatConfig.adIdVals)
                .setPlatId(AdMathUtils.idToString(168))
                .setAdzTag(AdMathUtils.idToString(adPlatConfig.platId))
                .setInstl(0).setToken(token).setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);

        String s2sReturnFloorPrice = adzConfig.customParams.get("s2s_return_floor_price");
        // The floor is sent unless the param is exactly "0". A missing param is null, and
        // TextUtils.equals(null, "0") is false, so the floor is sent.
        boolean isS2sReturnFloorPrice = !TextUtils.equals(s2sReturnFloorPrice, "0");
        if (isS2sReturnFloorPrice) {
            bidRequest.setS2s_return_floor_price(isS2sReturnFloorPrice);
            bidRequest.setBidFloor(getConfigAdPrice());
            bidRequest.setBidFloorCur("USD");
        }
        return bidRequest;
    }

    @Override
    public void receiveBidResult(boolean isWinner, double winnerPrice, String message, Map<String, Object> winnerExtra) {
        log(" receiveBidResult " + isWinner + " price " + winnerPrice);
        super.receiveBidResult(isWinner, winnerPrice, message, winnerExtra);
        // Without a bid result there is no nurl or lurl to report.
        if (resultBidder == null) return;
        String nurl = resultBidder.getNurl();
        String lurl = resultBidder.getLurl();
        // The macro is replaced with 1000 × winnerPrice, so 1.25 becomes the formatted form of
        // 1250. This happens before the branch, so a loss report also carries the substituted
        // nurl.
        if (!TextUtils.isEmpty(nurl) && nurl.contains("${AUCTION_MINIMUM_BID_TO_WIN}")) {
            String resultMoney = AdMathUtils.formatDouble(1000 * winnerPrice, "");
            nurl = nurl.replace("${AUCTION_MINIMUM_BID_TO_WIN}", resultMoney);
        }

        if (!isWinner) {
            // A loss drops any stored win and is reported right away with both urls.
            pendingWinNurl = null;
            pendingWinWinnerPrice = 0;
            hasPendingWinNotice = false;
            notifyDisplayWinner(false, nurl, lurl, winnerPrice, message);
            return;
        }
        // The win notice is held back until the ad is about to be shown
        if (winNoticeSent || hasPendingWinNotice) return;
        // Repeated win calls in the same round keep the first stored nurl and price.
        pendingWinNurl = nurl;
        pendingWinWinnerPrice = winnerPrice;
        hasPendingWinNotice = true;
    }

    /**
     * Turns SDK load results into request success or failure, using the SDK's error code and
     * description.
     */
    AdLoad.Listener loadListener = new AdLoad.Listener() {
        @Override
        public void onAdLoadFailed(@NonNull MolocoAdError molocoAdError) {
            log("onLoadFailed: " + molocoAdError.getErrorType().getErrorCode() + " " + molocoAdError.getDescription());
            notifyRequestAdFail(molocoAdError.getErrorType().getErrorCode(), molocoAdError.getDescription());
        }

        @Override
        public void onAdLoadSuccess(@NonNull MolocoAd molocoAd) {
            log("onLoadSuccessed");
            notifyRequestAdSuccess();
        }
    };
    RewardedInterstitialAdShowListener showListener = new RewardedInterstitialAdShowListener() {
        @Override
        public void onAdShowSuccess(@NonNull MolocoAd molocoAd) {
            log("onAdShowSuccess");
            notifyVideoStarted();
            // The burl is reported on a pool thread so the show callback is not blocked. It is
            // read here, from the bid that was shown.
            if (resultBidder != null && !TextUtils.isEmpty(resultBidder.getBurl())) {
                // The url is captured before posting, so the pool thread reports the burl of the
                // bid that was shown.
                final String burl = resultBidder.getBurl();
                ThreadUtil.runOnThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(burl)) {
                            UrlReporter.report(burl, 1000);
                        }

                    }
                });
            }

        }

        @Override
        public void onAdShowFailed(@NonNull MolocoAdError molocoAdError) {
            log("onAdShowFailed");
            notifyShowAdError(molocoAdError.getErrorType().getErrorCode(), molocoAdError.getDescription());
        }

        @Override
        public void onAdClicked(@NonNull MolocoAd molocoAd) {
            log("onAdClicked");
            notifyClickAd();
        }

        @Override
        public void onRewardedVideoStarted(@NonNull MolocoAd molocoAd) {
            log("onRewardedVideoStarted");
        }

        @Override
        public void onRewardedVideoCompleted(@NonNull MolocoAd molocoAd) {
            log("onRewardedVideoCompleted");
        }

        @Override
        public void onUserRewarded(@NonNull MolocoAd molocoAd) {
            log("onUserRewarded");
            // The reward is reported before completion; onRewardedVideoCompleted itself only logs.
            notifyVideoRewarded("");
            notifyVideoCompleted();
        }

        @Override
        public void onAdHidden(@NonNull MolocoAd molocoAd) {
            log("onAdHidden");
            notifyCloseVideoAd();
        }
    };

    // Sends the held-back win notice once, right before the ad is shown
    private void notifyBidWinBeforeShow() {
        // The state is cleared and winNoticeSent is set before notifying, so a second call in the
        // same round returns here. The win is reported with a null lurl and message.
        if (winNoticeSent || !hasPendingWinNotice) return;
        String nurl = pendingWinNurl;
        double winnerPrice = pendingWinWinnerPrice;
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0;
        hasPendingWinNotice = false;
        winNoticeSent = true;
        notifyDisplayWinner(true, nurl, null, winnerPrice, null);
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        String[] split = adPlatConfig.adIdVals.split(",");
        if (split.length < 2) {
            log("参数配置错误 ");
            return false;
        }
        String appId = split[0];
        String placementId = split[1];
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
            return false;
        }
        // Same Activity cast and finishing check as the show path.
        if (ctx == null || ((Activity) ctx).isFinishing()) return false;
        // An empty payload means onBidResult has not delivered an ad for this round, so there is
        // nothing to load.
        if (TextUtils.isEmpty(mPayload)) {
            return false;
        }
        // The callback runs when creation finishes. On success the new ad replaces videoAd and
        // loads the stored payload; on failure the create error is reported as a request failure.
        Moloco.createRewardedInterstitial(mediationInfo, placementId, null, new Function2<RewardedInterstitialAd, MolocoAdError.AdCreateError, Unit>() {
            @Override
            public Unit invoke(RewardedInterstitialAd rewardedInterstitialAd, MolocoAdError.AdCreateError adCreateError) {
                if (rewardedInterstitialAd == null) {
                    log("createRewardedInterstitial null");
                    notifyRequestAdFail(adCreateError.getErrorCode(), adCreateError.getDescription());
                } else {
                    videoAd = rewardedInterstitialAd;
                    videoAd.load(mPayload, loadListener);
                }
                return Unit.INSTANCE;
            }
        });
        // True only means creation was started; the load outcome comes through loadListener.
        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) return;
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The win notice goes out only when an ad is actually loaded and about to show. If
                // it is not loaded, neither the notice nor the show happens.
                if (isLoaded() && videoAd != null) {
                    notifyBidWinBeforeShow();
                    videoAd.show(showListener);
                }
            }
        });
    }

}

/*
 * Server-to-server bidding adapter for interstitials. Once the SDK is initialized, preLoadBid
 * fetches a bid token with a bounded wait and builds the bid request; before that, it only starts
 * initialization. onBidResult keeps the payload, startRequestAd creates an interstitial and loads
 * that payload, and startShowAd shows it on the UI thread. Auction outcomes arrive through
 * receiveBidResult, which reports a loss at once but holds a win notice until just before the ad
 * is shown, sending it at most once per bid result. The payload, mediation info, token and
 * pending-notice fields are shared state that these calls set and read in that order.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.InterstitialAd;
import com.moloco.sdk.publisher.InterstitialAdShowListener;
import com.moloco.sdk.publisher.MediationInfo;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.MolocoBidTokenListener;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import com.common.common.utils.AdMathUtils;
import com.jh.utils.LogUtil;
import bidding.BidRequest;
import bidding.BidResult;
import threading.ThreadUtil;
import adconfig.AdConfigHolder;
import adconfig.AdzConfigHolder;
import tracking.UrlReporter;
import adlistener.AdListenerSet;

public class MolocoS2SInterstitialAdapter extends BaseAdAdapter {

    public static final int ADPLAT_S2S_ID = 415;// 聚合的 adapter id

    /**
     * Created asynchronously in startRequestAd. It is null before that and again after
     * onFinishClearCache.
     */
    private InterstitialAd interstitialAd;
    private BidResult resultBidder;
    /**
     * Ad payload from the bid result. startRequestAd will not start without it.
     */
    private String mPayload;
    /**
     * Written by the token callback, and only when that callback reports no error.
     */
    private String token;
    /**
     * Rebuilt on every preLoadBid and reused by createInterstitial, so creating an ad relies on
     * preLoadBid having set it.
     */
    private MediationInfo mediationInfo;
    /**
     * The win notice held back until show: the url with its price macro filled in, the price, and
     * a flag saying a notice is waiting.
     */
    private String pendingWinNurl;
    private double pendingWinWinnerPrice;
    private boolean hasPendingWinNotice;
    /**
     * Set once the win notice has been sent and reset only by onBidResult, so each bid result
     * sends at most one win notice.
     */
    private boolean winNoticeSent;


    public MolocoS2SInterstitialAdapter(Context ctx, AdzConfigHolder adzConfigHolder, AdConfigHolder adPlatConfig, AdListenerSet adListenerSet) {
        super(ctx, adzConfigHolder, adPlatConfig, adListenerSet);

    }

    private void log(String msg) {
        msg = adPlatConfig.platId + "------Moloco S2S Inter " + msg;
        LogUtil.LogDByDebug(msg);
    }

    /**
     * Copies the pending values and clears them before notifying, so a second call finds nothing
     * to send. The loss url and loss type are passed as null.
     */
    private void notifyBidWinBeforeShow() {
        if (winNoticeSent || !hasPendingWinNotice) {
            return;
        }
        String winNurl = pendingWinNurl;
        double winPrice = pendingWinWinnerPrice;
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0D;
        hasPendingWinNotice = false;
        winNoticeSent = true;
        notifyDisplayWinner(true, winNurl, null, winPrice, null);
    }

    @Override
    public boolean isLoaded() {
        if (interstitialAd != null) {
            // Logs only when an ad object exists.
            log("isLoaded " + interstitialAd.isLoaded());
        }
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    public void onBidResult(BidResult bidResult) {
        log(" onBidResult");
        // A new bid resets all win-notice state, so a new win can be recorded and sent.
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0D;
        hasPendingWinNotice = false;
        winNoticeSent = false;
        resultBidder = bidResult;
        mPayload = resultBidder.getPayLoad();
        notifyBidPrice(resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        if (interstitialAd != null) {
            // Destroys and drops the ad, so isLoaded returns false until the next load.
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        // Expects "appId,placementId", and both parts must be non-empty.
        String[] idvals = adPlatConfig.adIdVals.split(",");

        if (idvals.length < 2) {
            log("参数配置错误 ");
            return null;
        }

        String appId = idvals[0];
        String pidId = idvals[1];
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(pidId)) {
            return null;
        }
        // A new MediationInfo is made on every call and later used when creating the interstitial.
        mediationInfo = new MediationInfo("Adv");
        // Before the SDK is initialized, this only starts initialization with the mediation info
        // and falls through to return null. Bidding starts on a later call.
        if (!AdsSdkManager.getInstance().isInit()) {
            AdsSdkManager.getInstance().setMediationInfo(mediationInfo);
            AdsSdkManager.getInstance().initSDK(ctx, appId, null);
        } else {
            // The token arrives through a callback, so a latch with a count of one lets this
            // thread wait for it.
            CountDownLatch latch = new CountDownLatch(1);

            log("Moloco getBidToken");
            Moloco.getBidToken(mediationInfo, ctx, new MolocoBidTokenListener() {
                @Override
                public void onBidTokenResult(@NonNull String bidTokenResult, @Nullable MolocoAdError.ErrorType errorType) {
                    // On error the token field keeps its previous value, and only the error is
                    // logged.
                    if (errorType != null) {
                        log("onBidTokenResult errorCode " + errorType.getErrorCode() + " msg " + errorType.getDescription());
                    } else {
                        token = bidTokenResult;
                    }

                    if (latch != null) {
                        latch.countDown();
                    }
                }
            });

            try {
                log("latch await");
                // The wait comes from the custom param, with 150 ms given as the default. For
                // example, "300" waits up to 300 ms. A timeout is not treated as an error: the
                // code goes on and checks whatever token is set.
                int tokenWaitTime = AdMathUtils.parseInt(adzConfig.customParams.get("moloco_token_wait_time"), 150);
                latch.await(tokenWaitTime, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                log("latch await exception " + e.toString());
                // The interrupt flag is restored before returning null, so callers can still see
                // the interrupt.
                Thread.currentThread().interrupt();
                return null;
            }

            if (!TextUtils.isEmpty(token)) {
                log("Moloco getBidToken success ");

                BidRequest request = new BidRequest()
                        .setAppId(appId)
                        .setPlacementId(pidId)
                        .setIdVal(adPlatConfig.adIdVals)
                        .setPlatId(AdMathUtils.intToString(168))
                        .setAdzTag(AdMathUtils.intToString(adPlatConfig.platId))
                        .setInstl(1)
                        .setToken(token)
                        .setzKey(adzConfig.adzCode)
                        .setAdzType(adzConfig.adzType);

                // Floor reporting is on unless the custom param is exactly "0", and a missing
                // param also turns it on.
                boolean isS2sReturnFloorPrice = !TextUtils.equals(adzConfig.customParams.get("s2s_return_floor_price"), "0");
                if (isS2sReturnFloorPrice) {
                    request.setS2s_return_floor_price(isS2sReturnFloorPrice);
                    request.setBidFloor(getConfigAdPrice());
                    request.setBidFloorCur("USD");
                }
                return request;

            } else {
                // No token within the wait means no bid this round.
                return null;
            }

        }

        return null;
    }

    @Override
    public void receiveBidResult(boolean isWinBidder, double price, String lossType, Map<String, Object> ext) {
        log(" receiveBidResult " + isWinBidder + " price " + price);
        super.receiveBidResult(isWinBidder, price, lossType, ext);
        if (resultBidder == null) {
            return;
        }
        // Both urls come from the stored bid, and the win url may contain a price macro.
        String winNurl = resultBidder.getNurl();
        String lossUrl = resultBidder.getLurl();
        // 将赢价（CPM）替换到 nurl 的宏中
        if (!TextUtils.isEmpty(winNurl) && winNurl.contains("${AUCTION_MINIMUM_BID_TO_WIN}")) {
            // The price is scaled by 1000 to a CPM. For example, 0.0025 becomes 2.5, which
            // AdMathUtils.valueToString formats before it replaces the macro.
            Double expectedWinPriceCpm = 1000 * price;
            String expectedWinPriceCpmString = AdMathUtils.valueToString(expectedWinPriceCpm, "");
            winNurl = winNurl.replace("${AUCTION_MINIMUM_BID_TO_WIN}", expectedWinPriceCpmString);
        }

        // A loss clears any held win notice and is reported at once with the loss url and loss
        // type.
        if (!isWinBidder) {
            pendingWinNurl = null;
            pendingWinWinnerPrice = 0D;
            hasPendingWinNotice = false;
            notifyDisplayWinner(false, winNurl, lossUrl, price, lossType);
            return;
        }

        // Only the first win per bid result is kept, so repeated win calls change nothing.
        if (!winNoticeSent && !hasPendingWinNotice) {
            // 胜出时先缓存 win notice，在 show() 之前发送
            pendingWinNurl = winNurl;
            pendingWinWinnerPrice = price;
            hasPendingWinNotice = true;
        }
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");

        // The same id checks as in preLoadBid apply here. In addition, ctx must be an Activity
        // that is not finishing, and a payload from onBidResult must exist.
        String[] idvals = adPlatConfig.adIdVals.split(",");

        if (idvals.length < 2) {
            log("参数配置错误 ");
            return false;
        }
        String appId = idvals[0];
        String pidId = idvals[1];
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(pidId)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        if (TextUtils.isEmpty(mPayload)) {
            return false;
        }
        // Creation is asynchronous. On success the ad is stored and loads the bid payload, with
        // results going to loadListener; on failure the create error is reported as a request
        // failure. true is returned as soon as creation has started.
        Moloco.createInterstitial(mediationInfo, pidId, null, new Function2<InterstitialAd, MolocoAdError.AdCreateError, Unit>() {
            @Override
            public Unit invoke(InterstitialAd interstitialAd, MolocoAdError.AdCreateError adCreateError) {
                if (interstitialAd == null) {
                    log("createInterstitial null");
                    notifyRequestAdFail(adCreateError.getErrorCode(), adCreateError.getDescription());
                } else {
                    MolocoS2SInterstitialAdapter.this.interstitialAd = interstitialAd;
                    MolocoS2SInterstitialAdapter.this.interstitialAd.load(mPayload, loadListener);
                }
                return Unit.INSTANCE;
            }
        });

        return true;
    }

    /**
     * Maps load results to the base class request-success and request-failure notifications.
     */
    AdLoad.Listener loadListener = new AdLoad.Listener() {
        @Override
        public void onAdLoadFailed(@NonNull MolocoAdError adError) {
            log("onLoadFailed: " + adError.getErrorType().getErrorCode() + " " + adError.getDescription());
            notifyRequestAdFail(adError.getErrorType().getErrorCode(), adError.getDescription());

        }

        @Override
        public void onAdLoadSuccess(@NonNull MolocoAd molocoAd) {
            log("onLoadSuccessed");
            notifyRequestAdSuccess();
        }
    };

    /**
     * Maps show events onto the base class notifications.
     */
    InterstitialAdShowListener showListener = new InterstitialAdShowListener() {
        @Override
        public void onAdClicked(@NonNull MolocoAd molocoAd) {
            log("onInterstitialAdClicked");
            notifyClickAd();
        }

        @Override
        public void onAdHidden(@NonNull MolocoAd molocoAd) {
            log("onInterstitialAdClose");
            notifyCloseAd();
        }

        @Override
        public void onAdShowFailed(@NonNull MolocoAdError adError) {
            log("onAdShowFailed");
            notifyShowAdError(adError.getErrorType().getErrorCode(), adError.getDescription());
        }

        @Override
        public void onAdShowSuccess(@NonNull MolocoAd molocoAd) {
            log("onInterstitialAdShow");
            notifyShowAd();
            // After a successful show, the bid's burl, if present, is reported on the thread pool
            // rather than on the UI thread.
            if (resultBidder != null && !TextUtils.isEmpty(resultBidder.getBurl())) {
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
    };


    @Override
    public void startShowAd() {

        log(" startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The win notice is sent immediately before show and only when the ad is loaded.
                // An unloaded ad leaves the notice pending for a later show.
                if (isLoaded() && interstitialAd != null) {
                    notifyBidWinBeforeShow();
                    interstitialAd.show(showListener);
                }
            }
        });
    }

}

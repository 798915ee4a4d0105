/*
 * Runs a Moloco server-to-server bid for a banner. preLoadBid fetches a bid token, blocking for a
 * short wait, and builds the BidRequest. onBidResult stores the payload and price.
 * receiveBidResult sends a loss notice at once but holds a win notice, which startShowAd sends
 * once just before attaching the view. startRequestAd creates the banner and loads it with the
 * stored payload, and a successful show reports the bid's burl on a pool thread.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bid.BidRequest;
import bid.BidResult;
import callback.AdCallback;
import com.common.common.utils.AdMathUtils;
import com.jh.utils.LogUtil;
import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.Banner;
import com.moloco.sdk.publisher.BannerAdShowListener;
import com.moloco.sdk.publisher.MediationInfo;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.MolocoBidTokenListener;
import config.AdConfigHolder;
import config.AdPlatConfig;
import report.UrlReporter;
import thread.ThreadUtil;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class MolocoS2SBannerAdapter extends BannerAdapterBase {

    public final static int ADPLAT_S2S_ID = 415;

    private MediationInfo mediationInfo;
    private String token;
    private String mPayload;
    private Banner adView;
    private BidResult resultBidder;
    /**
     * The win notice is held here from receiveBidResult until the first show; winNoticeSent keeps
     * it to one send per bid result.
     */
    private String pendingWinNurl;
    private double pendingWinWinnerPrice;
    private boolean hasPendingWinNotice;
    private boolean winNoticeSent;

    public MolocoS2SBannerAdapter(ViewGroup viewGroup, Context context, AdPlatConfig adPlatConfig, AdConfigHolder adzConfig, AdCallback callback) {
        super(viewGroup, context, adPlatConfig, adzConfig, callback);
    }


    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Moloco S2S Banner " + msg);
    }

    /**
     * Does nothing if a notice was already sent or none is pending. The pending fields are cleared
     * and marked sent before notifying, so repeated shows report the win only once.
     */
    private void notifyBidWinBeforeShow() {
        if (winNoticeSent || !hasPendingWinNotice) {
            return;
        }
        String nurl = pendingWinNurl;
        double winnerPrice = pendingWinWinnerPrice;
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0;
        hasPendingWinNotice = false;
        winNoticeSent = true;
        notifyDisplayWinner(true, nurl, null, winnerPrice, null);
    }

    /**
     * A new bid result resets all win-notice state, so each bid can send one win notice; its
     * payload is what startRequestAd loads.
     */
    @Override
    public void onBidResult(BidResult resultBidder) {
        log(" onBidResult");
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0;
        hasPendingWinNotice = false;
        winNoticeSent = false;
        this.resultBidder = resultBidder;
        mPayload = resultBidder.getPayLoad();
        notifyBidPrice(this.resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache ");
        // The view is removed from the root before being destroyed.
        if (adView != null && rootView != null) {
            rootView.removeView(adView);
            adView.destroy();
        }
    }

    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        String[] split = adPlatConfig.adIdVals.split(",");
        if (split.length < 2){
            log("参数配置错误 ");
            return null;
        }
        String appId = split[0];
        String pid = split[1];
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(pid)){
            return null;
        }

        mediationInfo = new MediationInfo("Adv");
        // Before the SDK is ready, init is started and null is returned, so Moloco takes no part
        // in this bid round.
        boolean isInit = AdsSdkManager.getInstance().isInit();
        if (!isInit) {
            AdsSdkManager.getInstance().setMediationInfo(mediationInfo);
            AdsSdkManager.getInstance().initSDK(ctx, appId, null);
            return null;
        }

        // Blocks the calling thread until the token callback counts down or the wait ends,
        // whichever comes first.
        CountDownLatch latch = new CountDownLatch(1);
        log("Moloco getBidToken");
        MolocoBidTokenListener tokenListener = new MolocoBidTokenListener() {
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
        };

        Moloco.getBidToken(mediationInfo, ctx, tokenListener);
        try {
            log("latch await");
            // Wait in ms comes from custom param moloco_token_wait_time, 150 if absent.
            int waitTime = AdMathUtils.getIntValue(adzConfig.customParams.get("moloco_token_wait_time"), 150);
            latch.await(waitTime, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log("latch await exception " + e.toString());
            // Restores the interrupt flag and skips the bid.
            Thread.currentThread().interrupt();
            return null;
        }

        // No token means no bid request.
        if (TextUtils.isEmpty(token)){
            return null;
        }
        log("Moloco getBidToken success ");
        BidRequest bidRequest = new BidRequest();
        bidRequest.setAppId(appId)
                .setPlacementId(pid)
                .setIdVal(adPlatConfig.adIdVals)
                .setPlatId(AdMathUtils.formatPlatId(168))
                .setAdzTag(AdMathUtils.formatPlatId(adPlatConfig.platId))
                .setInstl(0)
                .setToken(token)
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);

        return bidRequest;
    }

    /**
     * The win URL's ${AUCTION_MINIMUM_BID_TO_WIN} macro is replaced with winnerPrice times 1000;
     * for example, 0.0025 gives 2.5. Losses are reported at once with the lurl, while a win is
     * only stored for notifyBidWinBeforeShow.
     */
    @Override
    public void receiveBidResult(boolean isWinner, double winnerPrice, String loseReason, Map<String, Object> mapData) {
        log(" receiveBidResult " + isWinner + " price " + winnerPrice);
        super.receiveBidResult(isWinner, winnerPrice, loseReason, mapData);
        if (resultBidder == null) {
            return;
        }
        String normalWinNurl = resultBidder.getNurl();
        String lurl = resultBidder.getLurl();
        String nurl = normalWinNurl;
        if (!TextUtils.isEmpty(normalWinNurl) && normalWinNurl.contains("${AUCTION_MINIMUM_BID_TO_WIN}")) {
            String minBidCpm = AdMathUtils.getStringValue(Double.valueOf(winnerPrice * 1000), "");
            nurl = normalWinNurl.replace("${AUCTION_MINIMUM_BID_TO_WIN}", minBidCpm);
        }

        if (!isWinner) {
            pendingWinNurl = null;
            pendingWinWinnerPrice = 0;
            hasPendingWinNotice = false;
            notifyDisplayWinner(false, nurl, lurl, winnerPrice, loseReason);
            return;
        }

        // Only the first win is stored; a repeat win while one is pending or after sending is
        // ignored.
        if (!winNoticeSent && !hasPendingWinNotice) {
            pendingWinNurl = nurl;
            pendingWinWinnerPrice = winnerPrice;
            hasPendingWinNotice = true;
        }
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        String[] split = adPlatConfig.adIdVals.split(",");
        if (split.length < 2){
            log("参数配置错误 ");
            return false;
        }
        String appId = split[0];
        String pid = split[1];
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(pid)){
            return false;
        }

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // Without a payload from onBidResult there is nothing to load.
        if (TextUtils.isEmpty(mPayload)) {
            return false;
        }

        // Banner creation is asynchronous; a null banner reports the creation error, otherwise the
        // payload is loaded and loadListener reports the outcome.
        Moloco.createBanner(mediationInfo, pid, null, new Function2<Banner, MolocoAdError.AdCreateError, Unit>() {
            @Override
            public Unit invoke(Banner banner, MolocoAdError.AdCreateError adCreateError) {
                if (banner == null) {
                    log("createBanner null");
                    notifyRequestAdFail(adCreateError.getErrorCode(), adCreateError.getDescription());
                    return Unit.INSTANCE;
                }
                adView = banner;
                adView.setAdShowListener(showListener);
                adView.load(mPayload, loadListener);
                return Unit.INSTANCE;
            }
        });

        return true;
    }

    AdLoad.Listener loadListener = new AdLoad.Listener() {
        @Override
        public void onAdLoadSuccess(@NonNull MolocoAd molocoAd) {
            log("onLoadSuccessed");
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdLoadFailed(@NonNull MolocoAdError molocoAdError) {
            log("onLoadFailed: " + molocoAdError.getErrorType().getErrorCode() + " " + molocoAdError.getDescription());
            notifyRequestAdFail(molocoAdError.getErrorType().getErrorCode(), molocoAdError.getDescription());
        }
    };

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adView != null){
                    // A view can have only one parent, so it is detached first; the win notice
                    // goes out before the view is added.
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    notifyBidWinBeforeShow();
                    addAdView(adView);
                }
            }
        });
    }

    BannerAdShowListener showListener = new BannerAdShowListener() {

        @Override
        public void onAdShowSuccess(@NonNull MolocoAd molocoAd) {
            log("onAdShowSuccess");
            notifyShowAd();
            // burl is read here, from the bid that was shown, and reported on the pool thread.
            if (resultBidder != null && !TextUtils.isEmpty(resultBidder.getBurl())) {
                final String burl = resultBidder.getBurl();
                // The report runs on the thread pool, off the UI thread that called startShowAd.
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
            log("onAdShowFailed: " + molocoAdError.getErrorType().getErrorCode() + " " + molocoAdError.getDescription());
            notifyShowAdError(molocoAdError.getErrorType().getErrorCode(), molocoAdError.getDescription());
        }

        @Override
        public void onAdClicked(@NonNull MolocoAd molocoAd) {
            log("onAdClicked");
            notifyClickAd();
        }

        // Hiding only logs; no close event is sent.
        @Override
        public void onAdHidden(@NonNull MolocoAd molocoAd) {
            log("onAdHidden");
        }
    };

}

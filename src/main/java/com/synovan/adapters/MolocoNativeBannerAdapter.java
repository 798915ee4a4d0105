/*
 * Serves a Moloco native ad as a server-to-server bid banner. preLoadBid fetches a bid token and
 * builds a BidRequest, starting SDK initialisation instead when the SDK is not ready. onBidResult
 * stores the returned payload and price. startRequestAd creates a NativeAd and loads that payload,
 * and the load listener renders the assets into a BannerView on the UI thread. startShowAd
 * attaches that view, sends any held win notice and triggers the impression, which reports the
 * billing URL. receiveBidResult reports a loss at once but holds a win until display; every new
 * bid result resets the win fields, so at most one win notice goes out per bid result.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bidding.BidRequest;
import bidding.BidResult;
import callback.AdCallback;
import com.common.common.utils.AdMathUtils;
import com.common.common.utils.ScreenUtils;
import com.jh.utils.LogUtil;
import com.jh.view.BannerView;
import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.MediationInfo;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.MolocoBidTokenListener;
import com.moloco.sdk.publisher.NativeAd;
import com.synovan.adapters.AdAdzConfig;
import com.synovan.adapters.AdContainerConfig;
import report.UrlReporter;
import threads.ThreadUtil;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class MolocoNativeBannerAdapter extends BannerAdapterBase {

    public static final int ADPLAT_S2S_ID = 416;

    /**
     * Reports failures from the SDK's own load and from local checks; -999 marks failures raised
     * here rather than by the SDK. On success it reads the adapter's nativeAd field, not the
     * MolocoAd argument.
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

            // The field can be null here if onFinishClearCache ran between the start of the load
            // and this callback.
            if (nativeAd == null) {
                log("nativeAd null");
                notifyRequestAdFail(-999, "nativeAd null");
                return;
            }
            NativeAd.Assets assets = nativeAd.getAssets();

            if (assets == null) {
                log("assets null");
                notifyRequestAdFail(-999, "assets null");
                return;
            }

            // 刷新 UI 必须要在主线程中
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    renderBannerView(assets);
                }
            });

        }
    };

    /**
     * Clicks reach this listener through handleGeneralAdClick in the rendered view's click
     * listener, and impressions through handleImpression in startShowAd.
     */
    NativeAd.InteractionListener interactionListener = new NativeAd.InteractionListener() {

        @Override
        public void onGeneralClickHandled() {
            log("onGeneralClickHandled");
            notifyClickAd();
        }

        @Override
        public void onImpressionHandled() {
            log("onImpressionHandled");
            notifyShowAd();
            // The billing URL is only reported when the current bid result has a non-empty burl.
            if (resultBidder != null && !TextUtils.isEmpty(resultBidder.getBurl())) {

                // The win-billing URL is reported off the SDK callback thread. burl is read here
                // because onBidResult may replace resultBidder before the task runs.
                final String burl = resultBidder.getBurl();
                ThreadUtil.runOnThreadPool(new Runnable() {
                    @Override
                    public void run() {

                        if (!TextUtils.isEmpty(burl)) {
                            UrlReporter.reportUrl(burl, 1000);
                        }

                    }
                });
            }
        }
    };

    private BannerView cacheNativeBannerView;
    private NativeAd nativeAd;
    private MediationInfo mediationInfo;
    private BidResult resultBidder;
    /**
     * Payload from the latest bid result; startRequestAd refuses to load without it, so
     * onBidResult must run before startRequestAd.
     */
    private String mPayload;
    /**
     * Written by the token callback in preLoadBid and never cleared, so if a later fetch fails or
     * times out, the token from an earlier call is used for the new request.
     */
    private String token;
    /**
     * A win from receiveBidResult is parked in these three fields until startShowAd sends it;
     * winNoticeSent then blocks a second win notice for the same bid result.
     */
    private String pendingWinNurl;
    private double pendingWinWinnerPrice;
    private boolean hasPendingWinNotice;
    private boolean winNoticeSent;

    public MolocoNativeBannerAdapter(ViewGroup viewGroup, Context context, AdContainerConfig adContainerConfig,
                                     AdAdzConfig adAdzConfig, AdCallback adCallback) {
        super(viewGroup, context, adContainerConfig, adAdzConfig, adCallback);
    }

    private void log(String msg) {
        String tag = adPlatConfig.platId + "------Moloco S2S NativeBanner ";
        LogUtil.LogDByDebug(tag + msg);
    }

    /**
     * Clears the pending fields and sets winNoticeSent before notifying, so repeated shows send
     * the win only once; it does nothing if no win is pending.
     */
    private void notifyBidWinBeforeShow() {
        if (winNoticeSent || !hasPendingWinNotice) {
            return;
        }
        String winnerNurl = pendingWinNurl;
        double winnerPrice = pendingWinWinnerPrice;
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0;
        hasPendingWinNotice = false;
        winNoticeSent = true;
        notifyDisplayWinner(true, winnerNurl, null, winnerPrice, null);
    }

    /**
     * Chooses the layout from the assets. If a MediaView is present it uses render type 1 with a
     * 100x56 dp media area. Otherwise, if there is a main image URI, it uses render type 0 with
     * that URI as a URL. With neither, the request fails. Only a successful render caches the view
     * and reports request success.
     */
    private void renderBannerView(@NonNull NativeAd.Assets assets) {
        log("getTitle " + assets.getTitle());
        log("getDescription " + assets.getDescription());
        log("getMediaView " + assets.getMediaView());
        log("getIconUri " + assets.getIconUri());
        log("getCallToActionText " + assets.getCallToActionText());
        log("getMainImageUri " + assets.getMainImageUri());
        if (null != assets.getMainImageUri()) {
            log("getMainImageUri String " + assets.getMainImageUri().toString());
        }
        log("getSponsorText " + assets.getSponsorText());
        log("getRating " + assets.getRating());

        BannerView.BannerViewBuilder bannerViewBuilder = new BannerView.BannerViewBuilder();
        RelativeLayout nativeAdLayout = new RelativeLayout(ctx);
        BannerView nativeAdView;
        if (assets.getMediaView() != null) {
            nativeAdView = bannerViewBuilder.setRenderType(1).setNativeAdLayout(nativeAdLayout).setMediaView(assets.getMediaView()).setTitle(assets.getTitle()).setDesc(assets.getDescription()).setCtaText(assets.getCallToActionText()).setMediaLayoutType(1).setMediaH(ScreenUtils.dipToPx(ctx, 56.0f)).setMediaW(ScreenUtils.dipToPx(ctx, 100.0f)).build(ctx);
        } else if (assets.getMainImageUri() != null) {
            nativeAdView = bannerViewBuilder.setRenderType(0).setNativeAdLayout(nativeAdLayout).setMediaUrl(assets.getMainImageUri().toString()).setTitle(assets.getTitle()).setDesc(assets.getDescription()).setCtaText(assets.getCallToActionText()).build(ctx);
        } else {
            notifyRequestAdFail(-999, "");
            return;
        }
        nativeAdView.render(new BannerView.NativeAdRenderListener() {
            @Override
            public void onRenderFail(String msg) {
                log("onRenderFail: " + msg);
                notifyRequestAdFail(-999, "onRenderFail");
            }

            @Override
            public void onRenderSuccess(BannerView adView) {
                log("onRenderSuccess");
                cacheNativeBannerView = adView;
                // Taps on the whole banner are forwarded to the SDK, which reports them back
                // through interactionListener.onGeneralClickHandled.
                cacheNativeBannerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nativeAd.handleGeneralAdClick();
                    }
                });
                notifyRequestAdSuccess();
            }
        });

    }

    /**
     * Returns true once ad creation has started; the actual result arrives later through
     * notifyRequestAdSuccess or notifyRequestAdFail. Returns false for bad ids, a finishing
     * activity, or no payload yet.
     */
    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        // adIdVals is "appId,placementId", and extra fields are ignored. For "app1," split drops
        // the trailing empty string and yields one element, so the length check fails; ",p1"
        // yields two elements and fails the empty check below.
        String[] idVals = adPlatConfig.adIdVals.split(",");
        if (idVals.length < 2) {
            log("参数配置错误 ");
            return false;
        }
        String appId = idVals[0];
        String placementId = idVals[1];

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
            return false;
        }
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            if (TextUtils.isEmpty(mPayload)) {
                return false;
            }
            // Uses the MediationInfo created in preLoadBid. The interaction listener is attached
            // before load so that impression and click callbacks are routed once the ad shows.
            Moloco.createNativeAd(mediationInfo, placementId, null, new Function2<NativeAd, MolocoAdError.AdCreateError, Unit>() {
                @Override
                public Unit invoke(@Nullable NativeAd nativeAd, @Nullable MolocoAdError.AdCreateError adCreateError) {
                    if (nativeAd == null) {
                        log("createNativeAd null");
                        notifyRequestAdFail(-999, "createNativeAd null");
                    } else {

                        // The callback parameter shadows the field, hence the qualified this.
                        MolocoNativeBannerAdapter.this.nativeAd = nativeAd;
                        MolocoNativeBannerAdapter.this.nativeAd.setInteractionListener(interactionListener);
                        MolocoNativeBannerAdapter.this.nativeAd.load(mPayload, loadListener);
                    }
                    return Unit.INSTANCE;
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Nothing is added unless rendering has cached a view. The held win notice is sent before
     * handleImpression, so the win report precedes the impression and the billing URL.
     */
    @Override
    public void startShowAd() {
        log(" startShowAd ");

        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (cacheNativeBannerView != null) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        addAdView(cacheNativeBannerView, params);
                        if (nativeAd != null) {
                            notifyBidWinBeforeShow();
                            nativeAd.handleImpression();
                        }
                    }
                }
            });
        }

    }

    /**
     * Destroys the SDK ad and drops both references; a new startRequestAd creates a fresh
     * NativeAd.
     */
    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }

        if (cacheNativeBannerView != null) {
            cacheNativeBannerView = null;
        }
    }


    /**
     * Resets all win-notice state so the new bid can send its own win, then stores the payload for
     * startRequestAd and reports the price.
     */
    @Override
    public void onBidResult(@NonNull BidResult result) {
        log(" onBidResult");
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0;
        hasPendingWinNotice = false;
        winNoticeSent = false;
        resultBidder = result;
        mPayload = resultBidder.getPayLoad();

        notifyBidPrice(resultBidder.getPrice());

        log(" onBidResult mPayload " + mPayload);

    }

    /**
     * If nurl carries the minimum-bid macro, it is replaced with winnerPrice times 1000; for
     * example, 0.0025 becomes 2.5 before formatting. A loss clears any held win and is reported
     * immediately with both URLs. A win is only held, and duplicate win calls are ignored.
     */
    @Override
    public void receiveBidResult(boolean isWinner, double winnerPrice, String failNotice, Map<String, Object> elseParams) {
        log(" receiveBidResult " + isWinner + " price " + winnerPrice);
        super.receiveBidResult(isWinner, winnerPrice, failNotice, elseParams);
        if (resultBidder == null) {
            return;
        }
        String nurl = resultBidder.getNurl();
        String lurl = resultBidder.getLurl();
        // Only nurl is substituted; lurl is passed unchanged.
        if (!TextUtils.isEmpty(nurl) && nurl.contains("${AUCTION_MINIMUM_BID_TO_WIN}")) {
            String bidCPM = AdMathUtils.formatPrice(winnerPrice * 1000, "");
            nurl = nurl.replace("${AUCTION_MINIMUM_BID_TO_WIN}", bidCPM);
        }
        if (!isWinner) {
            pendingWinNurl = null;
            pendingWinWinnerPrice = 0;
            hasPendingWinNotice = false;
            notifyDisplayWinner(false, nurl, lurl, winnerPrice, failNotice);
            return;
        }
        if (winNoticeSent || hasPendingWinNotice) {
            return;
        }
        pendingWinNurl = nurl;
        pendingWinWinnerPrice = winnerPrice;
        hasPendingWinNotice = true;
    }

    /**
     * Returns null for bad ids, an uninitialised SDK (initialisation is started so that a later
     * call can bid), an interrupted wait, or no token.
     */
    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        String[] idVals = adPlatConfig.adIdVals.split(",");
        if (idVals.length < 2) {
            log("参数配置错误 ");
            return null;
        }
        String appId = idVals[0];
        String placementId = idVals[1];

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
            return null;
        }

        // A new MediationInfo is made on each call, and startRequestAd uses the one stored here.
        mediationInfo = new MediationInfo("Adv");

        if (!MolocoSdkManager.getInstance().isInit()) {
            // init sdk
            MolocoSdkManager.getInstance().setMediationInfo(mediationInfo);
            MolocoSdkManager.getInstance().initSDK(ctx, appId, null);
            return null;
        }

        // Blocks this thread until the token callback counts down or the wait times out. A timeout
        // is not treated as an error; it simply falls through to the token check.
        CountDownLatch tokenLatch = new CountDownLatch(1);
        log("Moloco getBidToken");
        Moloco.getBidToken(mediationInfo, ctx,new MolocoBidTokenListener() {
            @Override
            public void onBidTokenResult(@NonNull String tokenValue, @Nullable MolocoAdError.ErrorType errorType) {
                if (errorType != null) {
                    log("onBidTokenResult errorCode " + errorType.getErrorCode() + " msg " + errorType.getDescription());
                } else {
                    token = tokenValue;
                }
                if (tokenLatch != null) {
                    tokenLatch.countDown();
                }
            }
        });

        try {
            log("latch await");
            // The wait in milliseconds comes from the moloco_token_wait_time custom param, with
            // 150 passed as the default.
            int tokenWaitTime = AdMathUtils.parseIntOrDefault(adzConfig.customParams.get("moloco_token_wait_time"), 150);
            tokenLatch.await(tokenWaitTime, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log("latch await exception "+e.toString());
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
        if(TextUtils.isEmpty(token)){
            return null;
        }
        return new BidRequest()
                .setAppId(appId)
                .setPlacementId(placementId)
                .setIdVal(adPlatConfig.adIdVals)
                .setPlatId(AdMathUtils.intToString(168))
                .setAdzTag(AdMathUtils.intToString(adPlatConfig.platId))
                .setInstl(0)
                .setMaterialType(2)
                .setToken(token)
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);
    }

}

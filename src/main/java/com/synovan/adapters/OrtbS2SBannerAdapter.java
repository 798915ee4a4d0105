/*
 * Banner adapter for a server-side OpenRTB bid whose markup is shown in a WebView. preLoadBid
 * describes the bid request, onBidResult stores the returned markup and bid and reports a
 * share-adjusted price, and receiveBidResult passes the win and loss URLs on. startRequestAd
 * creates the WebView and reports success 500 ms later, and startShowAd attaches it and loads the
 * stored markup. The volatile isReleased flag, set by onFinishClearCache, makes each later step
 * stop and destroys any WebView created after release.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import bidding.BidRequest;
import bidding.BidResult;
import callback.AdCallback;
import com.common.common.utils.AdMathUtils;
import com.jh.utils.LogUtil;
import com.jh.utils.MaxPriceCalculator;
import config.AdConfigHolder;
import com.synovan.adapters.AdContainerConfig;
import threading.ThreadUtil;
import webview.WebViewHelper;

import java.util.Map;

/**
 * Ortb S2S 横幅广告
 */
public class OrtbS2SBannerAdapter extends BannerAdapterBase {

    public static final int ADPLAT_S2S_ID = 1;

    private static final String TAG = "------Ortb S2S banner ";

    public OrtbS2SBannerAdapter(ViewGroup adContainer, Context ctx, AdContainerConfig containerConfig, AdConfigHolder adzConfig, AdCallback callBack) {
        super(adContainer, ctx, containerConfig, adzConfig, callBack);
    }


    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }


    /**
     * Markup from the winning bid; while empty, startRequestAd and startShowAd both do nothing.
     */
    private String html = "";
    private BidResult resultBidder;

    @Override
    public void onFinishClearCache() {
        // The flag is set first so pending callbacks see the release, and the field is cleared
        // before the WebView is destroyed so nothing reuses it.
        isReleased = true;
        WebView tmpWebView = this.mWebView;
        mWebView = null;
        html = "";
        resultBidder = null;
        WebViewHelper.destroyWebView(tmpWebView);
    }

    @Override
    public void onBidResult(BidResult bidResult) {
        log("onBidResult ");

        this.html = bidResult.getAdm();
        resultBidder = bidResult;
        // Turns backslash-escaped quotes back into plain quotes, e.g. \"x\" becomes "x", so the
        // markup can be loaded as HTML.
        this.html = this.html.replace("\\\"", "\"");
        // The raw bid price is adjusted by the platform's sharePercent before it is reported for
        // the auction.
        double realPrice = MaxPriceCalculator.getInstance().getAdRealPrice(bidResult.getPrice(), adPlatConfig.sharePercent);
        notifyBidPrice(realPrice);
    }

    @Override
    protected BidRequest preLoadBid() {
        log(" prLoadBid");
        // Builds the request from the platform and zone config; platType is sent as a string and
        // platId is converted to a zone tag.
        return new BidRequest()
            .setPlatId(adPlatConfig.platType+"")
            .setAdzTag(AdMathUtils.toAdzTag(adPlatConfig.platId))
            .setAdzType(adzConfig.adzType)
            .setzKey(adzConfig.adzCode)
            .setOpenRtb(1)
            .setMaterialType(1)
            .setIdVal(adPlatConfig.adIdVals);
    }


    /**
     * Volatile because the flag is read inside WebView callbacks and posted runnables as well as
     * where it is set.
     */
    private volatile boolean isReleased = false;
    private WebView mWebView;

    @Override
    public void receiveBidResult(boolean isWinner, double winnerPrice, String type, Map<String, Object> extra) {
        super.receiveBidResult(isWinner, winnerPrice, type, extra);
        if (resultBidder == null) {
            return;
        }
        String lurl = resultBidder.getLurl();
        String nurl = resultBidder.getNurl();
        // The price sent with the win or loss URLs comes from getReceiveBidPrice, not the
        // getAdRealPrice value used for bidding.
        double price = MaxPriceCalculator.getInstance().getReceiveBidPrice(resultBidder.getPrice(), adPlatConfig.sharePercent);
        notifyDisplayWinner(isWinner,nurl,lurl,price,type);
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        if (isReleased) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        // Without markup from a bid there is nothing to render, so the request is refused.
        if (TextUtils.isEmpty(html)) {
            return false;
        }
        WebViewHelper.loadWebView(ctx, new WebViewHelper.ViewEventListener() {


            @Override
            public void onViewClick() {
                log("onViewClick ");
                notifyClickAd();

            }

            @Override
            public void onViewShow() {
                log("onViewShow ");
                notifyShowAd();
                // The impression is reported with the bid's burl and raw price only when a bid
                // result is still held.
                receiveBidShow();
            }
        }, new WebViewHelper.WebViewCreateListener() {
            @Override
            public void onWebViewCreated(final WebView webView) {
                // A WebView created after release is destroyed at once instead of being kept.
                if (isReleased) {
                    WebViewHelper.destroyWebView(webView);
                    return;
                }
                mWebView  = webView;
                // Success is reported 500 ms after creation, and only if no release happened and
                // this WebView is still the current one.
                ThreadUtil.mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isReleased || mWebView != webView) {
                            return;
                        }
                        notifyRequestAdSuccess();

                    }
                },500);

            }

            @Override
            public void onWebViewCreateFailed(String msg) {
                notifyRequestAdFail(-999,msg);
            }
        });

        return true;
    }

    private void receiveBidShow() {
        if (resultBidder != null) {
            notifyAdDisplay(resultBidder.getBurl(),resultBidder.getPrice());
        }
    }


    /**
     * 启动展示纯广告
     */

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (isReleased) {
            return;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the adapter may be released between posting and running
                // this task.
                if (isReleased) {
                    return;
                }
                if (mWebView == null || TextUtils.isEmpty(html)) {
                    return;
                }
                // The WebView is attached to the banner container before the markup is loaded into
                // it.
                addAdView(mWebView);

                WebViewHelper.loadHtml(mWebView,html);

            }
        });
    }
}

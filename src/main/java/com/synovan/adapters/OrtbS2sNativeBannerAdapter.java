/*
 * Serves a native banner won through server-to-server OpenRTB bidding. preLoadBid describes the
 * slot for the auction, and onBidResult keeps the winning bid and its ad markup and reports the
 * price. startRequestAd then parses that markup into an OrtbNative and loads it. On load,
 * renderBannerView builds a BannerView, and a successful render marks the request as loaded.
 * startShowAd attaches the cached view. Display and click events from OrtbNative are forwarded,
 * and a display also fires the bid's billing URL. onBidResult must run before startRequestAd,
 * which refuses to start without markup.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.common.utils.AdMathUtils;
import com.jh.utils.LogUtil;
import com.jh.utils.MaxPriceCalculator;
import com.jh.view.BannerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bidding.BidRequest;
import bidding.BidResult;
import callback.BannerAdCallback;
import config.AdPlatConfig;
import config.BannerAdzConfig;
import ortb.NativeAdEventListener;
import ortb.NativeAdLoadListener;
import ortb.OrtbNative;

public class OrtbS2sNativeBannerAdapter extends BannerAdapterBase {
    public static final int ADPLAT_S2S_ID = 2;//ortb s2s平台id标识
    private static final String TAG = "------Ortb S2S native banner ";

    /**
     * Winning bid from the last auction; its price and its win, loss and billing URLs feed the
     * notifications.
     */
    private BidResult resultBidder;
    private OrtbNative mOrtbNative;
    /**
     * Native markup taken from the bid, with escaped quotes undone; empty until onBidResult runs.
     */
    private String nativeJson;
    private BannerView mNativeBannerView;
    private BannerView cacheNativeBannerView = null;

    public OrtbS2sNativeBannerAdapter(ViewGroup container, Context context, BannerAdzConfig config, AdPlatConfig platConfig, BannerAdCallback callBack) {
        super(container, context, config, platConfig, callBack);
    }

    /**
     * 构建竞价请求参数
     */
    @Override
    protected BidRequest preLoadBid() {
        log(" prLoadBid");
        String tag = AdMathUtils.toAdzTag(adPlatConfig.platId);
        // Concatenating with an empty string turns platType into its decimal text.
        String pt = "" + adPlatConfig.platType;   //平台id
        String zk = adzConfig.adzCode;

        BidRequest  bidRequest = new BidRequest()
                .setPlatId(pt)
                .setAdzTag(tag)
                .setAdzType(adzConfig.adzType)
                .setzKey(zk)
                .setOpenRtb(1)
                .setMaterialType(2)
                .setIdVal(adPlatConfig.adIdVals);

        //create bidRequest
        return bidRequest;
    }

    @Override
    public void onBidResult(BidResult bidResult) {
        log("onBidResult ");
        this.resultBidder = bidResult;
        nativeJson = resultBidder.getAdm();
        // 转义json
        nativeJson = nativeJson.replace("\\\"","\"");
        double price = bidResult.getPrice();
        // The raw bid price is adjusted by the platform's share percentage through
        // MaxPriceCalculator before it is reported.
        notifyBidPrice(MaxPriceCalculator.getInstance().getAdRealPrice(price, adPlatConfig.sharePercent));
    }

    /**
     * 竞价结果回调
     * @param isWin 竞价结果
     * @param losePrice 失败价格
     * @param adnId 竞争对手adn_id
     * @param extra 备用字段
     */
    @Override
    public void receiveBidResult(boolean isWin, double losePrice, String adnId, Map<String, Object> extra) {
        super.receiveBidResult(isWin, losePrice, adnId, extra);

        // With no stored bid there is no price or notice URL, so only the base class handling
        // runs.
        if (resultBidder == null) {
            return;
        }
        double price = MaxPriceCalculator.getInstance().getReceiveBidPrice(resultBidder.getPrice(), adPlatConfig.sharePercent);
        notifyDisplayWinner(isWin, resultBidder.getNurl(), resultBidder.getLurl(), price, adnId);
    }

    /**
     *  实际销毁方法，清除缓存时回调
     */
    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache ");
        if(cacheNativeBannerView != null){
            // Dropping the cached view makes the next show do nothing until a new bid has been
            // loaded and rendered.
            cacheNativeBannerView = null;
        }
    }

    /**
     * 广告开始
     *
     * @return true:广告开始成功  false 不成功
     */
    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // 检测参数正确性
        if (TextUtils.isEmpty(nativeJson)) {
            return false;
        }

        // A new OrtbNative is built from the current markup on every request, replacing the
        // previous one.
        mOrtbNative = new OrtbNative(nativeJson, ctx);

        // 设置监听器
        mOrtbNative.setEventListener(new NativeAdEventListener() {
            // 广告点击时触发
            @Override
            public void onClick() {
                log("click");
                notifyClickAd();
            }


            @Override
            public void onDisplay() {
                log("onDisplay");
                notifyShowAd();
                // An impression also reports the bid's billing URL and raw price, when a bid is
                // stored.
                receiveBidShow();
            }
        });

        // 设置监听器
        mOrtbNative.loadAd(new NativeAdLoadListener() {
            // 广告下载失败时触发
            @Override
            public void onAdFail() {
                log("onAdFail ");
                notifyRequestAdFail(-999, "");
            }

            @Override
            public void onAdLoad() {
                log("onAdLoad ");
                // Rendering starts only once the native assets have loaded. The request is
                // reported successful only after the render succeeds, not here.
                renderBannerView();
            }
        });
        return true;
    }

    private void receiveBidShow() {
        if (resultBidder != null) {
            notifyAdDisplay(resultBidder.getBurl(), resultBidder.getPrice());
        }
    }

    private void renderBannerView() {
        if (mOrtbNative == null) {
            notifyRequestAdFail(-999, "");
            return;
        }

        // If the activity is gone, this returns without reporting either success or failure.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        RelativeLayout adContainer = new RelativeLayout(ctx);

        // 创建一个标题TextView
        TextView titleView = new TextView(ctx);
        // 创建一个描述TextView
        TextView descView = new TextView(ctx);
        // 创建一个按钮TextView
        TextView actionView = new TextView(ctx);

        BannerView.BannerViewBuilder builder = new BannerView.BannerViewBuilder();
        // The three TextViews are handed to the builder and also kept for click registration; the
        // builder creates the media view itself.
        BannerView mBannerView = builder
                .setRenderType(0) // 设置渲染类型
                .setNativeAdLayout(adContainer) // 设置原生广告的容器
                .setTitleView(titleView) // 设置标题TextView
                .setTitle(mOrtbNative.getTitle()) // 设置视觉元素的标题
                .setDescView(descView) // 设置描述TextView
                .setDesc(mOrtbNative.getDesc())
                .setActionView(actionView) // 设置按钮TextView
                .setCtaText(mOrtbNative.getCtaText()) // 设置视觉元素的按钮文本
                .setMediaUrl(mOrtbNative.getMediaUrl()) // 设置视频媒体资源的URL
                .build(ctx);

        mNativeBannerView = mBannerView;
        // 视觉元素渲染
        mBannerView.render(new BannerView.NativeAdRenderListener() {
            @Override
            public void onRenderFail(String err) {
                log("onRenderFail "+err);
                notifyRequestAdFail(-999, "onRenderFail");
            }

            @Override
            public void onRenderSuccess(BannerView bannerView) {
                log("onRenderSuccess");
                if (mOrtbNative == null || builder == null) {
                    return;
                }
                // The rendered view is cached for startShowAd. Title, description, action and
                // media views are registered so that a tap on any of them counts as a click on the
                // ad.
                cacheNativeBannerView = bannerView;
                List<View> clickViews = new ArrayList<>();

                // 设置可点击的视图，通常包括视频、标题、按钮等元素
                clickViews.add(titleView);
                clickViews.add(descView);
                clickViews.add(actionView);
                clickViews.add(builder.getMediaView());
                mOrtbNative.registerViewForInteraction(clickViews, cacheNativeBannerView);
                notifyRequestAdSuccess();
            }
        });
    }

    /**
     * 广告展示
     */
    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows nothing if rendering has not succeeded yet or the cache was cleared.
                if (cacheNativeBannerView != null) {
                    addAdView(cacheNativeBannerView);
                }
            }
        });
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }
}

/*
 * Native ad adapter that runs a client-side bid through the Mintegral bid manager, then loads and
 * renders a single campaign using the returned bid token. preLoadBid starts the bid and stores the
 * response in responsed. receiveBidResult sends the win or loss notice for that response, and
 * startRequestAd passes its token to bidLoad, so a successful bid must come before a request can
 * load anything. The load listener builds title, image, description and action views, fetches the
 * image through Volley, and reports success only after the bitmap arrives. startShowAd then
 * renders the stored container and registers its layout with the handler, while onFinishClearCache
 * cancels the image request and releases the handler on the UI thread.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bidding.BidRequest;
import com.synovan.adapters.AdPlatConfigHolder;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.ImageRequest;
import com.common.common.UserApp;
import com.common.common.utils.ScreenUtils;
import com.jh.utils.LogUtil;
import com.jh.view.NativeAdContainer;
import com.jh.view.NativeAdContainer.NatGameAdLimitSize;
import com.jh.view.NativeAdContainer.NativeAdBuilder;
import com.jh.view.NativeAdContainer.NativeAdRenderListener;
import com.mbridge.msdk.mbbid.out.BidListennning;
import com.mbridge.msdk.mbbid.out.BidLossCode;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.mbbid.out.BidResponsed;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.Frame;
import com.mbridge.msdk.out.MBBidNativeHandler;
import com.mbridge.msdk.out.NativeListener;
import com.mbridge.msdk.widget.MBAdChoice;
import config.AdConfigHolder;
import com.synovan.adapters.AdLoadParams;

import java.util.List;
import java.util.Map;

/**
 * Mintegral C2S 原生广告
 */
public class MintegralC2SAdapter extends AdPlatAdapterBase {

    public static final int ADPLAT_C2S_ID = 327;

    public MintegralC2SAdapter(RelativeLayout rootLayout, Context ctx, AdLoadParams loadRequestConfig, AdConfigHolder container, AdPlatConfigHolder platConfig) {
        super(rootLayout, ctx, loadRequestConfig, container, platConfig);
    }


    @Override
    protected boolean isPreLoadBid() {
        return true;
    }

    private void log(String msg) {
        // Every log line is prefixed with this adapter's platId so output from several placements
        // can be told apart.
        String tag = adPlatConfig.platId + "------Mintegral C2S Native ad ";
        LogUtil.LogDByDebug(tag + msg);
    }


    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // The work is posted to the UI thread, where startRequestAd creates the handler; ctx is
        // cast to Activity, so it must be one.
        if (null != ctx) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMediaRequest != null) {
                        mMediaRequest.cancel();
                    }
                    if (null != mMBNativeHandler) {
                        // Releasing the bid and detaching mNativeAdListener keeps a later load
                        // callback from reaching this adapter after cleanup.
                        mMBNativeHandler.bidRelease();
                        mMBNativeHandler.setAdListener(null);
                    }
                }
            });
        }
    }


    /**
     * Created on the UI thread in startRequestAd; startShowAd needs it non-null, and it is
     * released in onFinishClearCache.
     */
    private MBBidNativeHandler mMBNativeHandler;
    private VolleySingleton mSingleton;
    /**
     * First campaign from the last successful load; startShowAd needs it to register the view.
     */
    private Campaign campaign = null;
    /**
     * Kept so onFinishClearCache can cancel an image fetch that is still pending.
     */
    private ImageRequest mMediaRequest;
    /**
     * Built only after the image loads, so a non-null value means the ad is ready to render.
     */
    private NativeAdContainer natGameAdContainer = null;
    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        // adIdVals is a comma-separated list whose third entry is the unit id, e.g. "a,b,u" gives
        // unit "u"; fewer than three entries, an empty unit or a finishing activity means no bid
        // and a null result.
        String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length < 3) {
            return null;
        }
        adUnitId = ids[2];
        if (TextUtils.isEmpty(adUnitId)) {
            return null;
        }
        if (null == ctx || ((Activity) ctx).isFinishing()) {
            return null;
        }

        // 如果没有预加载sdk，需要先手动调用预加载方法
        if (!MintegralSdkInit.getInstance().isInit()) {
            // This call only starts SDK initialisation, with the whole adIdVals string and no
            // callback, and returns null without bidding; a later preLoadBid can bid once isInit
            // reports true.
            MintegralSdkInit.getInstance().initSDK(this.ctx, adPlatConfig.adIdVals, null);
            return null;
        }

        BidManager bidManager = new BidManager("", adUnitId);
        bidManager.setBidListener(new BidListennning() {
            @Override
            public void onFailed(String msg) {
                log("onFailed msg " + msg);
                // Clearing responsed means receiveBidResult sends no notice and startRequestAd has
                // no token to load; the bid is reported at price 0.
                responsed = null;
                notifyBidPrice(0);
            }

            @Override
            public void onSuccessed(BidResponsed bidResponsed) {
                log("onSuccessed bidResponsed " + bidResponsed);
                if (bidResponsed == null || TextUtils.isEmpty(bidResponsed.getBidToken()) || TextUtils.isEmpty(bidResponsed.getPrice())) {
                    responsed = null;
                    notifyBidPrice(0);
                    return;
                }
                // The price string is divided by 1000, e.g. "2500" becomes 2.5; a non-numeric
                // string makes Double.parseDouble throw NumberFormatException.
                double price = Double.parseDouble(bidResponsed.getPrice()) / 1000;
                responsed = bidResponsed;
                notifyBidPrice(price);
            }
        });
        // 启动竞价
        bidManager.bid();
        // An empty BidRequest signals that a bid was started; the actual price arrives later
        // through notifyBidPrice in the listener above.
        return new BidRequest();

    }
    String adUnitId;
    /**
     * Bid response from the last successful bid, or null after a failure; it holds the token for
     * bidLoad and sends the win and loss notices.
     */
    private BidResponsed responsed;

    @Override
    public void receiveBidResult(boolean isWin, double winnerPrice, String type, Map<String, Object> extra) {
        super.receiveBidResult(isWin, winnerPrice, type, extra);
        // Without a stored response there is nothing to notify, though the base class has already
        // handled the result.
        if (responsed == null) {
            return;
        }
        // 如果竞价成功，上报win通知
        if (isWin) {
            responsed.sendWinNotice(ctx);
        } else {
            // 如果竞价失败，上报loss通知
            responsed.sendLossNotice(ctx, BidLossCode.bidPriceNotHighest());
        }
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");

        // The same comma-separated layout as in preLoadBid: app id, app key, then unit id; appId
        // and unitId must both be non-empty.
        String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length < 3) {
            return false;
        }
        String appId = ids[0];
        String appKey = ids[1];
        String unitId = ids[2];
        log(" unitid: " + unitId);

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(unitId)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        // 创建广告实例
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> properties = MBBidNativeHandler.getNativeProperties("", unitId);
                // 返回广告的数量
                properties.put("ad_num", 1);
                // 支持视频
                properties.put("videoSupport", true);

                mMBNativeHandler = new MBBidNativeHandler(properties, ctx);
                mMBNativeHandler.setAdListener(mNativeAdListener);
                // Without a stored bid response the handler is created but bidLoad is not called,
                // so no ad loads.
                if (mMBNativeHandler != null && responsed != null) {
                    mMBNativeHandler.bidLoad(responsed.getBidToken());
                }
            }
        });
        return true;
    }



    private NativeListener.NativeAdListener mNativeAdListener = new NativeListener.NativeAdListener() {
        @Override
        public void onAdLoaded(List<Campaign> list, int i) {
            log("onAdLoaded");
            // A load that arrives after the base class marked the request timed out is reported as
            // a failure instead of being used.
            if (list == null || list.isEmpty() || isTimeOut) {
                log("素材加载错误");
                notifyRequestAdFail(-999,"素材加载错误");
                return;
            }


            // Only the first campaign is used, matching the ad_num of 1 set on the request.
            campaign = list.get(0);
            if (campaign == null || TextUtils.isEmpty(campaign.getAppName())) {
                log("素材加载错误");
                notifyRequestAdFail(-999,"素材加载错误");
                return;
            }

            if (TextUtils.isEmpty(campaign.getImageUrl())) {
                notifyRequestAdFail(-999,"url is null");
                return;
            }
            String title = campaign.getAppName();
            String descriptionText = campaign.getAppDesc();
            // Falls back to the label "look" when the campaign has no call-to-action text.
            String adCall = campaign.getAdCall() == null ? "look" : campaign.getAdCall();

            if (mMBNativeHandler != null) {
                String creativeId = mMBNativeHandler.getCreativeIdWithUnitId();
                log("creativeId:" + creativeId);
                setCreativeId(creativeId);
            }
            // If the activity is gone at this point, neither success nor failure is reported.
            if (null == ctx || ((Activity) ctx).isFinishing()) {
                return;
            }

            TextView titleView = new TextView(ctx);
            titleView.setText(title);
            TextView callToActionView = new TextView(ctx);
            callToActionView.setText(adCall);

            mSingleton = VolleySingleton.getInstance(UserApp.curApp());
            if (mSingleton == null) {
                notifyRequestAdFail(-999,"onRenderFail");
                return;
            }
            // The bitmap is decoded to at most 15% of screen width on each side in RGB_565, e.g. a
            // 1080 px wide screen gives a 162 x 162 px limit.
            mMediaRequest = new ImageRequest(campaign.getImageUrl(), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    log(" onResponse " + bitmap);
                    // These checks repeat because the image arrives later, when the request may
                    // have timed out or the activity may have closed.
                    if (isTimeOut || null == ctx || ((Activity) ctx).isFinishing() || bitmap == null) {
                        notifyRequestAdFail(-999, " error ");
                        return;
                    }
                    if (campaign == null) {
                        notifyRequestAdFail(-999, " error ");
                        return;
                    }
                    ImageView adImage = new ImageView(ctx);
                    adImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    adImage.setImageBitmap(bitmap);


                    MBAdChoice adChoiceView = new MBAdChoice(ctx);
                    adChoiceView.setCampaign(campaign);

                    // The description view stays null when the campaign has no description text.
                    TextView descriptionTextView = null;
                    if (!TextUtils.isEmpty(descriptionText)) {
                        descriptionTextView = new TextView(ctx);
                        descriptionTextView.setText(descriptionText);
                    }
                    RelativeLayout nativeAdLayout = new RelativeLayout(ctx);

                    // The close button is added with a delay; the built container is stored for
                    // startShowAd to render.
                    natGameAdContainer = new NativeAdBuilder()
                            .setNativeAdLayout(nativeAdLayout)
                            .setTitleView(titleView)
                            .setImageView(adImage)
                            .setDescView(descriptionTextView)
                            .setActionView(callToActionView)
                            .setDelayAddCloseButton(true)
                            .build();

                    // Success is reported only here, once the image exists, so startShowAd always
                    // finds a complete container.
                    notifyRequestAdSuccess();

                }
            }, (int) (ScreenUtils.getScreenWidth(ctx) * 0.15), (int) (ScreenUtils.getScreenWidth(ctx) * 0.15), ImageView.ScaleType.FIT_XY, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    log(" error " + volleyError);
                    notifyRequestAdFail(-999,"onRenderFail");
                }
            }) {
                @Override
                public String getBizName() {
                    return "";
                }
            };
            // The fetch runs on Volley's queue; its result arrives in one of the two listeners
            // above.
            mSingleton.addToRequestQueue(mMediaRequest);
        }

        @Override
        public void onLoggingImpression(int i) {
            log("onLoggingImpression");
            // The SDK's impression callback is what counts as the ad being shown, not the render
            // in startShowAd.
            notifyShowAd();
        }

        @Override
        public void onAdClick(Campaign campaign) {
            log("onAdClick");
            notifyClickAd();
        }

        @Override
        public void onAdFramesLoaded(List<Frame> list) {
            // Frame loads are only logged; this adapter uses the single-campaign path above.
            log("onAdFramesLoaded");
        }

        @Override
        public void onAdLoadError(String msg) {
            log("onAdLoadError: " + msg);
            notifyRequestAdFail(-999,msg);
        }
    };



    /**
     * 启动展示纯广告
     */

    @Override
    public void startShowAd(NatGameAdLimitSize limitSize) {
        // Renders the container built during loading into rootView, on the UI thread.
        log(" startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // All three exist only after a completed load; otherwise the call does nothing and
                // reports nothing.
                if (mMBNativeHandler == null || campaign == null || natGameAdContainer == null) {
                    return;
                }
                natGameAdContainer.render((Activity) ctx, limitSize, new NativeAdRenderListener() {
                    @Override
                    public void onRenderSuccess(NativeAdBuilder builder) {

                        // The layout is registered only after a successful render, so the SDK
                        // tracks the view that is actually on screen.
                        mMBNativeHandler.registerView(natGameAdContainer.builder.getNativeAdLayout(), campaign);
                    }

                    @Override
                    public void onRenderFailure() {
                        log(" onRenderFailure ");
                        notifyShowAdError(-999, " onRenderFailure ");
                    }

                    @Override
                    public void close() {
                        log(" close ");
                        // Closing releases the handler and any image request before telling the
                        // base class the ad closed.
                        onFinishClearCache();
                        notifyCloseAd();
                    }
                }, rootView);

            }
        });
    }

}

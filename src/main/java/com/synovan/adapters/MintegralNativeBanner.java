/*
 * Shows a Mintegral native ad, rendered as a BannerView, inside the base adapter's container.
 * startRequestAd reads app id, app key and unit id from adIdVals and starts the SDK if it is not
 * yet initialized, which fails that request. Otherwise it loads one campaign through
 * MBNativeHandler on the UI thread. mNativeAdListener checks the campaign, builds and renders the
 * banner, and reports success. startShowAd then registers and adds the view. The impression
 * callback sets isShowed, and onFinishClearCache needs that flag before it releases the handler
 * and reports the close.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jh.utils.LogUtil;
import com.jh.view.BannerView;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.Frame;
import com.mbridge.msdk.out.MBNativeHandler;
import com.mbridge.msdk.out.NativeListener;
import com.mbridge.msdk.widget.MBAdChoice;

import java.util.List;
import java.util.Map;

import callback.AdCallback;
import com.synovan.adapters.AdAdzConfig;
import com.synovan.adapters.AdContainerConfig;

public class MintegralNativeBanner extends AdapterBase {
    public static final int ADPLAT_ID = 821;// 平台id
    /**
     * Positions in the comma-separated adIdVals; ONLINE_CONFIG_SIZE is the fewest parts a request
     * accepts.
     */
    private static final int ONLINE_CONFIG_APPID = 0;
    private static final int ONLINE_CONFIG_APPKEY = 1;
    private static final int ONLINE_CONFIG_SIZE = 3;
    private static final int ONLINE_CONFIG_UNITID = 2;
    private static final String TAG = "------Mintegral Native Banner ";
    private Campaign campaign;
    private MBNativeHandler mMBNativeHandler;
    private BannerView mNativeBannerView;
    /**
     * Set by onLoggingImpression and reset by each request. onFinishClearCache releases nothing
     * unless it is true.
     */
    private boolean isShowed = false;
    /**
     * Becomes true only after the banner renders, and is reset at the start of each request.
     */
    private boolean isloaded = false;

    public MintegralNativeBanner(ViewGroup viewGroup, Context context,
                                 AdContainerConfig adContainerConfig, AdAdzConfig adzConfig, AdCallback adCallback) {
        super(viewGroup, context, adContainerConfig, adzConfig, adCallback);
    }

    @Override
    public boolean isLoaded() {

        return isloaded;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut 请求超时");
        // Marks the banner view as timed out; the listener separately drops callbacks once the
        // base isTimeOut flag is set.
        if (mNativeBannerView != null) {
            mNativeBannerView.setTimeOut();
        }
    }

    @Override
    public boolean startRequestAd() {

        log(" 广告开始");
        isloaded = false;
        isShowed = false;

        // For example, "a,b,c" gives appid a, appkey b and unitid c. Java's split drops trailing
        // empty parts, so "a,b," gives two parts and fails the size check.
        String[] strs = adPlatConfig.adIdVals.split(",");
        if (strs.length < ONLINE_CONFIG_SIZE) {
            return false;
        }
        String appid = strs[ONLINE_CONFIG_APPID];
        String appkey = strs[ONLINE_CONFIG_APPKEY];
        String unitid = strs[ONLINE_CONFIG_UNITID];
        log(" unitid: " + unitid);
        // Only app id and unit id must be non-empty; the app key is not checked here.
        if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(unitid)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // When the SDK is not ready, this request starts initialization and returns false. A later
        // request can load once the SDK is up.
        if (!MintegralSdkManager2.getInstance().isInit()) {
            // sdk未初始化
            MintegralSdkManager2.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
            return false;
        }
        // 加载广告
        loadBannerAd(unitid);
        return true;
    }


    private void loadBannerAd(final String unitid) {
        log("loadBannerAd");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Requests a single ad with video allowed.
                Map<String, Object> properties = MBNativeHandler.getNativeProperties("", unitid);
                properties.put("ad_num", 1);
                properties.put("videoSupport", true);
                mMBNativeHandler = new MBNativeHandler(properties, ctx);
                mMBNativeHandler.setAdListener(mNativeAdListener);
                mMBNativeHandler.load();

            }
        });
    }


    private void log(String message) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + message);
    }

    @Override
    public void startShowAd() {
        // Shows nothing unless a load produced the handler, the rendered view and the campaign.
        if (mMBNativeHandler != null && mNativeBannerView != null && campaign != null) {
            // Registers the view with the handler for this campaign. Its clicks and impressions
            // then reach mNativeAdListener.
            mMBNativeHandler.registerView(mNativeBannerView, campaign);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            addAdView(mNativeBannerView, lp);
        }

    }

    @Override
    public void onFinishClearCache() {
        if (mMBNativeHandler != null) {
            // Without an impression, the handler and its listener are kept and no close is
            // reported.
            if (isShowed) {
                mMBNativeHandler.release();
                mMBNativeHandler.setAdListener(null);
                mMBNativeHandler = null;
                isShowed = false;
                notifyCloseAd();
            }
        }
    }

    private NativeListener.NativeAdListener mNativeAdListener = new NativeListener.NativeAdListener() {

        @Override
        public void onAdLoaded(List<Campaign> mcampaignlist, int i) {
            log("onAdLoaded");

            // Callbacks that arrive after the base adapter's timeout, or after the Activity has
            // finished, are ignored.
            if (isTimeOut) {
                return;
            }
            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            if (mcampaignlist == null || mcampaignlist.isEmpty()) {
                log("素材加载错误");
                notifyRequestAdFail(-999, "素材加载错误");
                return;
            }
            // Only the first campaign is used. It needs an app name and an image URL, or the
            // request fails with -999.
            campaign = mcampaignlist.get(0);
            if (campaign == null || TextUtils.isEmpty(campaign.getAppName())) {
                log("素材加载错误");
                notifyRequestAdFail(-999, "素材加载错误");
            } else {
                // 素材对象不为空
                if (TextUtils.isEmpty(campaign.getImageUrl())) {
                    notifyRequestAdFail(-999, "url is null");
                    return;
                }
                // Bunner标题
                String title = campaign.getAppName();
                // 描述
                String desc = campaign.getAppDesc();
                String cta = campaign.getAdCall();
                if (cta == null) {
                    // A fixed call-to-action text is used when the campaign has none.
                    cta = "look over now";
                }
                // 广告选择图标视图
                MBAdChoice optOutView = new MBAdChoice(ctx);
                optOutView.setCampaign(campaign);

                // Timeout and Activity state are checked again just before the view is built.
                if (isTimeOut) {
                    return;
                }
                if (ctx == null || ((Activity) ctx).isFinishing()) {
                    return;
                }

                mNativeBannerView = new BannerView.BannerViewBuilder()
                        .setRenderType(0)
                        .setNativeAdLayout(new RelativeLayout(ctx))
                        .setTitle(title)
                        .setMediaUrl(campaign.getImageUrl())
                        .setDesc(desc)
                        .setCtaText(cta)
                        .setAdOptionsView(optOutView)
                        .setBannerType(((AdContainerConfig) adzConfig).bannerType)
                        .build(ctx);
                mNativeBannerView.render(new BannerView.NativeAdRenderListener() {
                    @Override
                    public void onRenderFail(String s) {
                        log("onRenderFail: " + s);
                        notifyRequestAdFail(-999, s);
                    }

                    @Override
                    public void onRenderSuccess(BannerView bannerView) {
                        log("onRenderSuccess");
                        notifyRequestAdSuccess();
                        isloaded = true;
                    }
                });
            }
        }

        @Override
        public void onAdLoadError(String message) {
            log("onAdLoadError: " + message);
            if (isTimeOut) {
                return;
            }
            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            notifyRequestAdFail(-999, message);
        }

        @Override
        public void onAdClick(Campaign campaign) {
            log("onAdClick");
            notifyClickAd();
            if (mNativeBannerView != null) {
                // Collapses the banner after each reported click.
                mNativeBannerView.collasp();
            }
        }

        @Override
        public void onAdFramesLoaded(List<Frame> frames) {
            log("onAdFramesLoaded");
        }

        @Override
        public void onLoggingImpression(int i) {
            log("onLoggingImpression");
            // The show is reported from the SDK's impression callback, not from startShowAd.
            notifyShowAd();
            isShowed = true;
        }
    };
}

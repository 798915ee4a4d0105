/*
 * Loads and shows a Vungle banner. startRequestAd reads the app and placement ids, makes sure the
 * SDK is initialised, and starts loading a VungleBannerView. That view's listener reports load
 * results, impressions, clicks and play failures to the base class. startShowAd adds the view to
 * the banner container on the UI thread, and onFinishClearCache removes and finishes it.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.jh.utils.LogUtil;
import com.vungle.ads.BannerAdListener;
import com.vungle.ads.BaseAd;
import com.vungle.ads.VungleAdSize;
import com.vungle.ads.VungleBannerView;
import com.vungle.ads.VungleError;

import callback.BannerAdCallback;
import config.AdPlatConfig;
import config.BannerAdzConfig;

public class VungleBannerAdapter extends BannerAdapterBase {
    public static final int ADPLAT_ID = 111;//Vungle平台id标识

    /**
     * Created anew by each request that gets past the init check; null before that and after cache
     * clearing.
     */
    private VungleBannerView adViewAd;
    private String placementId = null;

    public VungleBannerAdapter(ViewGroup container, Context context, BannerAdzConfig config, AdPlatConfig platConfig, BannerAdCallback callback) {
        super(container, context, config, platConfig, callback);
    }

    /**
     * 实际销毁方法，清除缓存时回调
     */
    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        log(" rootView:" + rootView);
        if (adViewAd != null) {
            // The view is detached from rootView before finishAd, and its listener is removed so
            // that no callback arrives after release.
            if (rootView != null) {
                rootView.removeView(adViewAd);
            }
            adViewAd.finishAd();
            adViewAd.setAdListener(null);
            adViewAd = null;
        }
    }

    /**
     * 广告开始
     *
     * @return true:广告开始成功  false 不成功
     */
    @Override
    public boolean startRequestAd() {
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        //广告位参数解析
        String[] ids = adPlatConfig.adIdVals.split(",");
        // adIdVals holds "appId,placementId". For example, "app1,pl1" gives appId "app1" and
        // placement "pl1", while a single entry is refused.
        if (ids.length < 2) {
            return false;
        }
        String appId = ids[0];
        placementId = ids[1];
        log("广告开始 appId："+appId+" placementId:"+placementId);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
            log("ID 填写异常");
            return false;
        }
        //初始化vungle sdk
        if (!(VungleSdkManager.getInstance().isInit())) {
            // If the SDK is not initialised yet, initialisation is started with no callback and
            // this request returns false. Loading only happens on a later request, once isInit
            // reports true.
            VungleSdkManager.getInstance().initSDK(ctx,ids[0],null);
            log(" vungle not init");
            return false;
        }

        // The standard BANNER size is used; the load's success or failure arrives through
        // bannerAdListener.
        adViewAd = new VungleBannerView(ctx, placementId, VungleAdSize.BANNER);
        adViewAd.setAdListener(bannerAdListener);
        adViewAd.load(null);
        return true;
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
                // The view is attached on the UI thread; nothing happens if cache clearing has
                // already released it.
                if (adViewAd != null){
                    addAdView(adViewAd);
                }
            }
        });
    }

    BannerAdListener bannerAdListener = new BannerAdListener(){
        /**
         * Notify the given listener when the ad is loaded.
         */
        @Override
        public void onAdLoaded(@NonNull BaseAd baseAd) {
            log("onAdLoaded ");
            // The creative id is taken from the loaded ad, with an empty string as the fallback.
            setCreativeId(baseAd != null ? baseAd.getCreativeId() : "");
            notifyRequestAdSuccess();
        }

        /**
         * Notify the given listener when the ad failed to load.
         */
        @Override
        public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError adError) {
            log("onAdFailedToLoad "+adError.getErrorMessage());
            // The SDK's own error code and message are forwarded as they are.
            notifyRequestAdFail(adError.getCode(), adError.getErrorMessage());
        }

        /**
         * Notify the given listener when ad is failed to start.
         */
        @Override
        public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError adError) {
            // A play failure is reported as a show error rather than a load failure.
            notifyShowAdError(adError.getCode(), adError.getErrorMessage());
        }

        /**
         * Notify the given listener when SDK display page.
         */
        @Override
        public void onAdImpression(@NonNull BaseAd baseAd) {
            log("onAdImpression ");
            // The impression, not onAdStart, is what gets reported as the ad being shown.
            notifyShowAd();
        }

        /**
         * Notify the given listener when user click banner.
         */
        @Override
        public void onAdClicked(@NonNull BaseAd baseAd) {
            log("onAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onAdEnd(@NonNull BaseAd baseAd) {
            log("onAdEnd ");
        }

        @Override
        public void onAdLeftApplication(@NonNull BaseAd baseAd) {
            log("onAdLeftApplication ");
        }

        @Override
        public void onAdStart(@NonNull BaseAd baseAd) {
            log("onAdStart ");
        }
    };


    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Vungle Banner " + msg);
    }
}

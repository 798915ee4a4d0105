/*
 * Adapts an AppLovin MAX interstitial so it can be used through the video-ad base class.
 * startRequestAd reads the first placement id and initializes the SDK. On init success it either
 * reuses a finished ad cached under pid plus the adz key, or builds a new MaxInterstitialAd
 * through loadAd. requestC2STimeOut places a still-loading ad in MaxAdsCache so a later request
 * can pick it up, and isRequestingC2SInstanceAds reports whether such an entry is still loading.
 * Loads finish in notifyAdLoad, and display and hide callbacks become video started, completed,
 * rewarded and closed events.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import callback.AdCallback2;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.common.common.utils.AdMathUtils;
import com.jh.bean.MaxPriceBean;
import com.jh.utils.ApplovinExchangeUtils;
import com.jh.utils.MaxPriceCalculator;
import config.AdConfigHolder;
import config.AdSourceSettings;
import app.facade.AdReportHub;

import java.util.HashMap;

public class  MaxC2SInterstitialVideoAdapter extends VideoAdapterBase {

    public final static int ADPLAT_C2S_ID = 242;// 广告平台id
    private MaxInterstitialAd interstitialAd;
    private String mPid;
    private String mIntersLoadName;
    /**
     * Set false before each show and true in onAdDisplayed, so onAdHidden reports completion and
     * reward only for a show that actually displayed; it is written and read from different
     * callbacks, hence volatile.
     */
    private volatile boolean canReportVideoComplete = false;
    /**
     * Reset to 0 by every loadAd and set from the ad's revenue in notifyAdLoad.
     */
    private double ecpm = 0;
    /**
     * Set by requestC2STimeOut to the cache wrapper when no creative id is known yet, so the
     * review listener installed in loadAd forwards a late creative id to the cached entry.
     */
    private MaxAdReviewListener maxCreativeIdListener;
    /**
     * Set only in loadAd; requestC2STimeOut caches the ad only once a load has started.
     */
    private boolean isStartLoad;
    public final static String TAG = "------Max C2S Inters To Video ";
    /**
     * Cleared at the start of every request and filled by setBidPlatformId when the winning
     * network is the exchange.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();
    private String loadNetWorkName = "";

    public MaxC2SInterstitialVideoAdapter(Context context, AdSourceSettings mAdSettings, AdConfigHolder mConfigHolder, AdCallback2 adCallback2) {
        super(context, mAdSettings, mConfigHolder, adCallback2);
    }

    /**
     * The listener and review listener are attached before loadAd so that no load or creative-id
     * callback is missed; the review listener records the id here and also hands it to the cache
     * wrapper, if one is registered.
     */
    private void loadAd() {
        isStartLoad = true;
        interstitialAd = new MaxInterstitialAd(mPid);
        ecpm = 0;
        interstitialAd.setListener(adListener);
        interstitialAd.setAdReviewListener(new MaxAdReviewListener() {
            @Override
            public void onCreativeIdGenerated(@NonNull String creativeId, @NonNull MaxAd ad) {
                log("creativeId:" + creativeId);
                setCreativeId(creativeId);
                if(maxCreativeIdListener != null) {
                    maxCreativeIdListener.onCreativeIdGenerated(creativeId, ad);
                }
            }
        });
        // Runs before loadAd so the floor applies to this request.
        backFloorPriceToMax(interstitialAd);
        interstitialAd.loadAd();
    }

    /**
     * Sends the bid or waterfall floor only when custom param SetMaxIdPrice is "1"; a missing
     * value defaults to "0", so nothing is sent. For example, "1" sets the floor, while "0" or an
     * absent key leaves the ad unit unchanged.
     */
    public void backFloorPriceToMax(MaxInterstitialAd interstitialAd) {
        String setMaxIdPrice = adzConfig.customParams.get("SetMaxIdPrice");
        if (TextUtils.equals(AdMathUtils.getStringValue(setMaxIdPrice, "0"), "1")) {
            MaxInterstitialHelper.setIntBackFloorPriceToMax(interstitialAd, getBidOrWfFloorPrice());
        }
    }

    @Override
    public HashMap<String, Object> getExtraCreativeInfo(int price) {
        HashMap<String, Object> creativeParams = new HashMap<>();
        AdReportHub.getInstance().fillExtraInfo(creativeParams,mPid,price);
        // Returns null rather than an empty map when the report hub added nothing.
        return creativeParams.isEmpty() ? null : creativeParams;
    }

    /**
     * Builds the same key as requestC2STimeOut (first id + "_" + adz key) and answers true only
     * when a cached ad exists that has not finished loading.
     */
    @Override
    public boolean isRequestingC2SInstanceAds() {
        log("isRequestingC2SInstanceAds");
        String[] split = adPlatConfig.adIdVals.split(",");
        // Guards input such as ",", which split turns into an empty array.
        if (split.length < 1) return false;
        String pid = split[0];
        if (TextUtils.isEmpty(pid)) return false;

        String adKey = pid + "_" + getPlatAdzCodeAdzTypeKey();
        CachedMaxAd maxInterstitialAdCached = MaxAdsCache.getMaxAds(adKey);
        if (maxInterstitialAdCached == null) {
            return false;
        }
        return !maxInterstitialAdCached.isLoadAds();
    }

    /**
     * When the request times out mid-load, the in-flight ad is wrapped and cached under pid + adz
     * key instead of being dropped, so the next startRequestAd can reuse it. A creative id already
     * received is copied; otherwise the wrapper is registered to receive it later.
     */
    @Override
    public void requestC2STimeOut() {
        log("requestC2STimeOut isStartLoad " + isStartLoad + " interstitialAd " + interstitialAd);
        if (isStartLoad && interstitialAd != null) {
            String adKey = mPid + "_" + getPlatAdzCodeAdzTypeKey();
            CachedMaxAd maxInterstitialAdCached = new CachedMaxAd(adKey,interstitialAd);
            if(!TextUtils.isEmpty(creativeId)) {
                maxInterstitialAdCached.setCreativeId(creativeId);
            }else {
                maxCreativeIdListener = maxInterstitialAdCached;
            }
            MaxAdsCache.putMaxAds(adKey, maxInterstitialAdCached);
        }
    }

    @Override
    public boolean startRequestAd() {
        // Drops platform ids written for an earlier load so they are not reported with this one.
        if (extraReportParameter.size()>0){
            extraReportParameter.clear();
        }
        String[] split = adPlatConfig.adIdVals.split(",");
        if (split.length < 1) {
            return false;
        }
        mPid = split[0];
        log("广告开始 pid : " + mPid);

        if (TextUtils.isEmpty(mPid)) {
            return false;
        }

        // ctx is cast to Activity here and in startShowAd, so the adapter expects an Activity
        // context.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        boolean isInit = ApplovinSdkManager.getInstance().InitAtRequest();
        if (!isInit) {
            return false;
        }

        ApplovinSdkManager.getInstance().setMediationProvider("max");
        String sdkKey = "";
        ApplovinSdkManager.getInstance().initSDK(ctx, sdkKey, new SdkCallbacks.SdkInitCallback() {
            @Override
            public void onInitSucceed(Object o) {
                if (ctx == null || ((Activity) ctx).isFinishing()) {
                    return;
                }
                // Once the request has timed out, init success starts no load and reuses nothing.
                if (isTimeOut) return;
                log("onInitSucceed");
                String adKey = mPid + "_" + getPlatAdzCodeAdzTypeKey();
                CachedMaxAd maxAdCached = MaxAdsCache.getMaxAds(adKey);
                if (maxAdCached == null) {
                    loadAd();
                } else {
                    // Only a cached ad that finished loading is taken over. It is removed from the
                    // cache so no other request takes it, and its listener is replaced so show
                    // callbacks reach this adapter. An entry that is still loading stays cached
                    // and no new load starts.
                    if (maxAdCached.isLoadAds() && maxAdCached.getInterstitialAd() != null) {
                        MaxAdsCache.removeMaxAds(adKey);
                        interstitialAd = maxAdCached.getInterstitialAd();
                        interstitialAd.setListener(adListener);
                        if(!TextUtils.isEmpty(maxAdCached.getCreativeId())) {
                            setCreativeId(maxAdCached.getCreativeId());
                        }else {
                            // The creative id has not arrived yet, so the wrapper forwards it when
                            // the review callback fires.
                            maxAdCached.setMaxAdReviewListener(new MaxAdReviewListener() {
                                @Override
                                public void onCreativeIdGenerated(@NonNull String creativeId, @NonNull MaxAd maxAd) {
                                    setCreativeId(creativeId);
                                }
                            });
                        }
                        // Goes through the same delayed reporting as a fresh load, using the ad
                        // info kept in the cache entry.
                        notifyAdLoad(maxAdCached.getAdInfo());
                    }
                }

            }

            @Override
            public void onInitFail(Object msg) {
                log("onInitFail");
                notifyRequestAdFail(-999, "init fail");
            }

        });
        // True only means init was requested; load success or failure is reported later through
        // callbacks.
        return true;
    }

   // 子平台为 AppLovin Exchange 时，改写上报的平台id
    private void setBidPlatformId(String adNetwork) {
        // For other networks the map stays as cleared by startRequestAd.
        if (ApplovinExchangeUtils.isMaxApplovinExchange(adNetwork)) {
            // 记录applovin 二价平台id
            Integer maxExchangePlatId = getMaxExchangePlatId();
            extraReportParameter.put("platformId", maxExchangePlatId);
            // 非默认“max”时为 3
            extraReportParameter.put("isSubPlat", 3);
            // 填入自身平台的ID
            extraReportParameter.put("pPlatId", adPlatConfig.platId);
        }
    }

    @Override
    public boolean isLoaded() {
        if (interstitialAd != null && interstitialAd.isReady()) {
            log(" isInterstitialReady true : " );
            return true;
        }
        return false;
    }

    @Override
    public void startShowAd() {
        log("startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reset before every show so that completion is not reported for a show that fails
                // to display.
                canReportVideoComplete = false;//控制这次加载是否有回调
                if (interstitialAd != null && interstitialAd.isReady()) {
                    interstitialAd.showAd((Activity) ctx);
                }
            }
        });
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if (interstitialAd != null) {
            // After a timeout the ad is kept, because requestC2STimeOut may have cached it for
            // reuse and destroying it would void that entry.
            if (!isTimeOut) {
                interstitialAd.setListener(null);
                interstitialAd.destroy();
                interstitialAd = null;
            }
        }
    }

    @Override
    public double getSDKPrice() {
        // Zero or negative revenue is reported as 0.
        if (ecpm > 0) {
            return ecpm;
        }
        return 0;
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    @Override
    public String getLoadNetWorkName() {
        return loadNetWorkName;
    }

    @Override
    public Integer getMaxExchangePlatId() {
        return 248;
    }


    private void log(String msg) {
    }

    /**
     * max inters 广告回调
     */
    MaxAdListener adListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(final MaxAd ad) {
            log("onAdLoaded");
            AdReportHub.getInstance().recordAd(ad);
            notifyAdLoad(ad);
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            log("onAdDisplayed");
            AdReportHub.getInstance().recordAd(ad);
            canReportVideoComplete = true;//控制这次加载是否有回调
            notifyVideoStarted();
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            log("onAdHidden");
            AdReportHub.getInstance().recordAd(ad);
            // Example: a display followed by hide yields completed, rewarded and then close; a
            // hide with no display yields only close.
            if (canReportVideoComplete) {//控制这次加载是否有回调
                notifyVideoCompleted();
                notifyVideoRewarded("");
            }
            notifyCloseVideoAd();
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            log("onAdClicked");
            AdReportHub.getInstance().recordAd(ad);
            notifyClickAd();
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            log("onAdLoadFailed: " + error.getMessage());
            notifyRequestAdFail(error.getCode(), error.getMessage());
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            AdReportHub.getInstance().recordAd(ad);
            log(" onAdDisplayFailed :" + error.getMessage());
            notifyShowAdError(error.getCode(), error.getMessage());
        }
    };

    /**
     * Ignores a null ad, then after 500 ms on the main thread records the network name (kept from
     * before if null), takes revenue as ecpm, and writes exchange ids before reporting success
     * with that ecpm. Second-price data is computed afterwards from the same revenue.
     */
    private void notifyAdLoad(final MaxAd maxAd) {
        if (maxAd == null) return;
        // 延迟 500ms 在主线程回调加载结果
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (maxAd.getNetworkName() != null) {
                    mIntersLoadName = maxAd.getNetworkName();
                    loadNetWorkName = maxAd.getNetworkName();
                }
                log(" Inter Loaded name : " + mIntersLoadName + " pid " + maxAd.getNetworkPlacement());
                ecpm = maxAd.getRevenue();
                setBidPlatformId(mIntersLoadName);
                notifyRequestAdSuccess(ecpm);
                MaxPriceBean maxPriceBean = MaxPriceCalculator.getInstance().getMaxPriceBean(maxAd, adzConfig, isBidding(), getMaxPricePlatId(null), getMaxPriceAdzPlat(null), maxAd.getRevenue());
                setMaxPriceSuccessPlat(maxPriceBean.getMaxPriceSuccessPlat());
                setSecondPriceMax(maxPriceBean.getSecondBidPrice(), maxPriceBean.getSecondBidPriceBackUp(), maxPriceBean.getPriceAdzPlat());
                reportMaxBidPriceRequestSuccess(maxPriceBean.getMaxPriceSuccessPlat(), maxAd.getNetworkPlacement(), mPid);
                log("id: " + adPlatConfig.platId + ", isBidding:" + isBidding());
            }
        }, 500);
    }

}

/*
 * Attaches Amazon APS bid data to ad requests on two mediation paths: an AdMob AdRequest.Builder,
 * and AppLovin MAX banner, interstitial and rewarded ad objects. Each public entry splits the
 * comma-separated config.amazonIds and returns early when it is empty. It then starts the Amazon
 * SDK with ids[0], and the slot in ids[1] is used only after that init reports success. The AdMob
 * path fills the builder inside an inline callback. The MAX paths hand the ad object to per-format
 * listener classes, which later run the bid request and store its outcome on the ad.
 */
package com.synovan.adapters;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.admob_adapter.APSAdMobCustomBannerEvent;
import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.admob_adapter.APSAdMobCustomInterstitialEvent;
import com.amazon.admob_adapter.APSAdMobCustomVideoEvent;
import com.amazon.device.ads.DTBAdUtil;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.google.android.gms.ads.AdRequest;
import com.jh.utils.LogUtil;

import com.synovan.adapters.AdPlatformConfig;

public class AmazonAdsManager {
    private final static String TAG = "AmazonManager  ";
    /**
     * Holds the single shared instance; volatile so the double-checked lock in getInstance
     * publishes a fully built object to other threads.
     */
    private static volatile AmazonAdsManager instance;

    private AmazonAdsManager() {
    }

    public static AmazonAdsManager getInstance() {
        if (instance == null) {
            synchronized (AmazonAdsManager.class) {
                if (instance == null) {
                    instance = new AmazonAdsManager();
                }
            }
        }

        return instance;
    }

    final void log(String msg) {
        LogUtil.LogDByDebug(TAG + "---" + msg);
    }

    /**
     * Expects amazonIds to hold at least two entries, e.g. "A,B" gives ids[0]="A" for SDK init and
     * ids[1]="B" as the slot. The builder is changed only inside the success callback, so nothing
     * is added when init fails or when adzType is anything other than 0, 1 or 4.
     */
    public void addAmazonBundle(final Context context, final AdPlatformConfig config, final AdRequest.Builder builder, final String unionId) {
        if (TextUtils.isEmpty(config.amazonIds)) {
            return;
        }

        final String[] ids = config.amazonIds.split(",");
        AmazonSdkInitializer.getInstance().initSDK(context, ids[0], new SdkInitHelper.InitCallback() {
            @Override
            public void onInitSucceed(Object o) {
                Bundle bundle;
                if (config.adzType == 0) {
                    String slotId = ids[1];
                    log(" addAmazonBundle amazonIds: " + slotId);
                    // adzType 0 sends a fixed 320x50 banner bundle, and the caller's unionId is
                    // stored in that same bundle under "admobUnionId".
                    bundle = DTBAdUtil.createAdMobBannerRequestBundle(slotId, 320, 50);
                    bundle.putString("admobUnionId", unionId);
                    builder.addCustomEventExtrasBundle(APSAdMobCustomBannerEvent.class, bundle).
                            addNetworkExtrasBundle(APSAdMobCustomEvent.class, bundle);
                } else if (config.adzType == 1) {
                    String slotId = ids[1];
                    log(" addAmazonBundle amazonIds: " + slotId);
                    bundle = DTBAdUtil.createAdMobInterstitialRequestBundle(slotId);
                    bundle.putString("admobUnionId", unionId);
                    builder.addCustomEventExtrasBundle(APSAdMobCustomInterstitialEvent.class, bundle).
                            addNetworkExtrasBundle(APSAdMobCustomEvent.class, bundle);
                } else if (config.adzType == 4) {
                    String slotId = ids[1];
                    log(" addAmazonBundle amazonIds: " + slotId);
                    // adzType 4 builds its bundle with the interstitial helper but registers it
                    // under the video event class instead of the interstitial one.
                    bundle = DTBAdUtil.createAdMobInterstitialRequestBundle(slotId);
                    bundle.putString("admobUnionId", unionId);
                    builder.addNetworkExtrasBundle(APSAdMobCustomVideoEvent.class, bundle).
                            addNetworkExtrasBundle(APSAdMobCustomEvent.class, bundle);
                }
            }

            @Override
            public void onInitFail(Object o) {
            }
        });
    }

    /**
     * Each MAX variant applies the same empty-id guard, then defers all work to a listener that
     * runs once SDK init succeeds.
     */
    public void addMaxAmazonBanner(Context context, AdPlatformConfig config, MaxAdView adView) {
        if (TextUtils.isEmpty(config.amazonIds)) {
            return;
        }
        String[] ids = config.amazonIds.split(",");
        AmazonSdkInitializer.getInstance().initSDK(context, ids[0], new MaxBannerInitListener(this, ids, context, adView));
    }

    public void addMaxAmazonInterstitial(Context context, AdPlatformConfig config, MaxInterstitialAd interstitialAd) {
        if (TextUtils.isEmpty(config.amazonIds)) {
            return;
        }
        String[] ids = config.amazonIds.split(",");
        AmazonSdkInitializer.getInstance().initSDK(context, ids[0], new MaxInterstitialInitListener(this, context, ids, interstitialAd));
    }

    public void addMaxAmazonVideo(Context context, AdPlatformConfig config, MaxRewardedAd rewardedAd) {
        if (TextUtils.isEmpty(config.amazonIds)) {
            return;
        }
        String[] ids = config.amazonIds.split(",");
        AmazonSdkInitializer.getInstance().initSDK(context, ids[0], new MaxRewardedInitListener(this, context, ids, rewardedAd));
    }

}

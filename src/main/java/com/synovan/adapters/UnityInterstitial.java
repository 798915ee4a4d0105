/*
 * Drives a Unity Ads interstitial through the shared adapter lifecycle, with adLoaded as the only
 * record of a ready ad. startRequestAd takes the app id and placement id from the config string
 * and goes through UnityInitManager. On init success it clears adLoaded and calls UnityAds.load,
 * and the load listener sets adLoaded and reports success once. startShowAd posts the show to the
 * UI thread and clears adLoaded straight away, so isLoaded turns false as soon as a show is
 * requested. The show listener maps start, click, completion and failure to notify calls.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;

import com.synovan.adapters.AdAdzConfig;
import adconfig.AdzConfigHolder;
import listener.AdListenerSet;

import com.common.common.utils.SharedPreferencesUtil;
import com.jh.utils.LogUtil;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

public class UnityInterstitial extends BaseAdAdapter {

    public static final int ADPLAT_ID = 642;
    private boolean adLoaded = false;
    private String placementId = null;

    public UnityInterstitial(Context context, AdzConfigHolder configHolder, AdAdzConfig adzConfig, AdListenerSet listenerSet) {
        super(context, configHolder, adzConfig, listenerSet);
    }

    private void log(String message) {
        String tag = adPlatConfig.platId + "------Unity Interstitial ";
        LogUtil.LogDByDebug(tag + message);
    }

    @Override
    public int getShowOutTime() {
        // Until the "UNITY_IS_SHOW_FLAG" preference is true, the show timeout is 60 × 1000 = 60000
        // ms; after that the base value applies. This class only reads the flag.
        boolean unityIsShowed = SharedPreferencesUtil.getInstance().getBoolean("UNITY_IS_SHOW_FLAG", false);
        if (!unityIsShowed) {
            log("getShowOutTime unity set 60 s");
            return 60 * 1000;
        }
        return super.getShowOutTime();
    }

    @Override
    public boolean isLoaded() {
        log("isLoaded " + adLoaded);
        return adLoaded;
    }


    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            // adLoaded is reset only while the Activity is not finishing; otherwise it keeps its
            // value.
            adLoaded = false;
        }
    }


    @Override
    public boolean startRequestAd() {
        String[] splits = adPlatConfig.adIdVals.split(",");
        // The config needs at least "appId,placementId"; anything shorter fails at once without
        // init.
        if (!(splits.length >= 2)) {
            return false;
        }
        String appId = splits[0];
        // Kept in the field because startShowAd needs the same placement later.
        placementId = splits[1];
        UnityInitManager.getInstance().initSDK(ctx, appId, new SdkInitManager.InitCallback() {
            @Override
            public void onInitSucceed(Object value) {
                log("广告开始请求 placementId:" + placementId);
                // Cleared before each load, so the next load callback can report success again.
                adLoaded = false;
                UnityAds.load(placementId, mUnityLoadListener);
            }

            @Override
            public void onInitFail(Object error) {
                notifyRequestAdFail(-999, "init fail");
            }
        });
        return true;
    }

    @Override
    public void startShowAd() {
        log("startShowAd 展示广告");
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    log("startShowAd:" + placementId);
                    UnityAds.show((Activity) ctx, placementId, mUnityShowListener);
                }
            });
            // Cleared right after posting, before the show has run, so a second show cannot reuse
            // the same load.
            adLoaded = false;
        }
    }

    @Override
    public void requestTimeOut() {
        log("requestTimeOut 请求超时");
        // A timeout forgets any ready ad before finishing.
        adLoaded = false;
        finish();
    }

    private IUnityAdsLoadListener mUnityLoadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            log("onUnityAdsAdLoaded s " + placementId);
            // The guard makes repeated load callbacks for one request report success only once.
            if (!adLoaded) {
                adLoaded = true;
                notifyRequestAdSuccess();
            }
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
            log("onUnityAdsFailedToLoad 广告 error :" + error.name());
            // The error enum's ordinal is used as the numeric failure code.
            notifyRequestAdFail(error.ordinal(), message);
        }
    };

    private IUnityAdsShowListener mUnityShowListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
            log("onUnityAdsShowFailure error: " + message);
            notifyShowAdError(unityAdsShowError.ordinal(), message);
            // A show failure is followed by a close, so it ends the same way as a finished ad.
            notifyCloseAd();
        }

        @Override
        public void onUnityAdsShowStart(String s) {
            log("onUnityAdsShowStart  ");
            notifyShowAd();
        }

        @Override
        public void onUnityAdsShowClick(String s) {
            log("onUnityAdsShowClick  ");
            notifyClickAd();
        }

        @Override
        public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
            log("onUnityAdsShowComplete  ");
            // Completion is reported as a close whatever the completion state is.
            notifyCloseAd();
        }
    };

}

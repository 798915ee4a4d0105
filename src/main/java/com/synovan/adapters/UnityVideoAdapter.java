/*
 * Video adapter for Unity Ads: startRequestAd splits the config into an app id and a placement id,
 * initialises the SDK through UnityInitManager, then loads that placement. The adLoaded flag is
 * set by the load listener and cleared on timeout, on cache clear and on each show; isLoaded
 * reports it. startShowAd shows the stored placement on the UI thread. The show listener maps
 * start, click, completion and failure to the base callbacks and grants the reward only on a
 * COMPLETED state.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;

import callback.AdCallback2;
import com.common.common.utils.SharedPreferencesUtil;
import com.jh.utils.LogUtil;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import config.AdConfigHolder;
import config.AdSourceSettings;

/**
 * Unity 视频广告
 */
public class UnityVideoAdapter extends VideoAdapterBase {

    public static final int ADPLAT_ID = 642;

    public UnityVideoAdapter(Context ctx, AdSourceSettings adSettings, AdConfigHolder adConfigHolder, AdCallback2 adCallback) {
        super(ctx, adSettings, adConfigHolder, adCallback);
    }

    private void log(String msg) {
        String tag = adPlatConfig.platId + "------Unity Video ";
        LogUtil.LogDByDebug(tag + msg);
    }

    @Override
    public int getShowOutTime() {
        // When the stored flag is false or absent the show timeout is 60000 ms; otherwise the base
        // class value is used.
        if (!SharedPreferencesUtil.getInstance().getBoolean("UNITY_IS_SHOW_FLAG", false)) {
            log("getShowOutTime unity set 60 s");
            return 60 * 1000;
        }
        return super.getShowOutTime();
    }

    @Override
    public void requestTimeOut() {
        log("requestTimeOut 请求超时");
        // A timed-out request clears the ready flag before finishing, so isLoaded returns false.
        adLoaded = false;
        finish();
    }

    @Override
    public boolean isLoaded() {
        log("isLoaded" + adLoaded);
        return adLoaded;
    }

    private boolean adLoaded = false;

    @Override
    public void onFinishClearCache() {
        // The flag is cleared only while the activity is still alive.
        if (null != ctx && !((Activity) ctx).isFinishing()) {
            adLoaded = false;
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }



    /**
     * Set from the config in startRequestAd and reused by startShowAd, so a request must come
     * before a show.
     */
    private String placementId = null;

    private IUnityAdsLoadListener mUnityLoadListener = new IUnityAdsLoadListener() {

        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            log("onUnityAdsAdLoaded s " +placementId);
            // The flag keeps a repeated loaded callback from reporting success twice.
            if (!adLoaded) {
                adLoaded = true;
                notifyRequestAdSuccess();

            }
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError unityAdsLoadError, String message) {
            log("onUnityAdsFailedToLoad 广告 error :" + unityAdsLoadError.name());
            // The load error's ordinal is passed as the failure code.
            notifyRequestAdFail(unityAdsLoadError.ordinal(),message);
        }
    };

    @Override
    public boolean startRequestAd() {

        String idVals = adPlatConfig.adIdVals;
        // Needs at least two comma-separated entries, e.g. "a,p" gives app id "a" and placement
        // "p"; with fewer the request is refused.
        String[] ids = idVals.split(",");
        // 需要 appId 和 placementId 两项
        if (ids.length < 2) {
            return false;
        }

        String appId = ids[0];
        placementId = ids[1];

        UnityInitManager.getInstance().initSDK(ctx, appId, new SdkInitializer.SdkInitCallback() {
             @Override
             public void onInitSucceed(Object o) {
                 log("广告正在请求 placementId:" + placementId);
                 // The flag is reset before each load so the next loaded callback reports success
                 // again.
                 adLoaded = false;
                 UnityAds.load(placementId, mUnityLoadListener);
             }

             @Override
             public void onInitFail(Object o) {
                 notifyRequestAdFail(-999, "init fail");
             }
        });

        // Returns true once initialisation is requested; success or failure arrives later through
        // the callbacks.
        return true;
    }


    private IUnityAdsShowListener mUnityShowListener = new IUnityAdsShowListener() {

        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
            log("onUnityAdsShowFailure error: " + message);
            notifyShowAdError(unityAdsShowError.ordinal(), message);
            // A failed show also reports the video as closed, so the caller sees the show end
            // either way.
            notifyCloseVideoAd();
        }

        @Override
        public void onUnityAdsShowStart(String placementId) {
            log("onUnityAdsShowStart:" + placementId);
            notifyVideoStarted();
        }

        @Override
        public void onUnityAdsShowClick(String placementId) {
            log("onUnityAdsShowClick:" + placementId);
            notifyClickAd();
        }

        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
            log("onUnityAdsShowComplete 广告关闭:" + placementId);
            // The reward is granted only on a COMPLETED state, while close is reported for every
            // outcome.
            if (UnityAds.UnityAdsShowCompletionState.COMPLETED.equals(unityAdsShowCompletionState)) {
                log("video complete");
                notifyVideoCompleted();
                notifyVideoRewarded("");
            }
            notifyCloseVideoAd();
        }
    };

    @Override
    public void startShowAd() {
        log("startShowAd 展示广告");

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("startShowAd:" + placementId);
                UnityAds.show((Activity)ctx, placementId, mUnityShowListener);
            }
        });
        // The flag is cleared right after the show is posted, before it runs, so isLoaded is false
        // as soon as a show has been requested.
        adLoaded = false;
    }
}

/*
 * Loads and shows a single AppLovin MAX app-open ad as a hot-start splash over the current
 * Activity, with a retry loop that keeps a fresh ad coming. loadHotSplash hands the load to
 * TimeTaskManager, and loadAd then builds a new MaxAppOpenAd wired to the shared load, revenue and
 * review listeners. showHotSplash shows the ad if it is ready; otherwise it schedules
 * loadHotSplashRunnable on a main-looper Handler to load again. Load failures, display failures
 * and closes also re-post that runnable, and ad events are forwarded to an outside
 * AppOpenSplashListener. initSplash must run first, because it supplies the context (cast to
 * Activity everywhere) and the handler.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.common.common.UserAppHelper;
import com.jh.utils.FullScreenViewUtil;
import com.jh.utils.LogUtil;
import com.jh.utils.MonitorManager;
import com.jh.utils.TimeTaskManager;

public class AppOpenAdManager {

    private static final String TAG = "MaxAppOpenAdManager ";

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference before the object is fully built.
     */
    private static volatile AppOpenAdManager instance;
    private Context mContext;
    private AppOpenSplashListener mAppOpenSplashListener;
    private AdReviewListener adReviewListener;
    private Handler mHandler;
    private String mHotSplashPid;
    private MaxAppOpenAd mAppOpenAd;
    private FullScreenViewUtil fullScreenViewUtil = null; // 用来在Activity上添加视图的逻辑处理类
    /**
     * Set to true just before showAd and cleared only by closeSplash, so callers can ask whether
     * an ad may be covering the app.
     */
    private volatile boolean isPossiblyShowActivity = false;
    /**
     * Guards closeSplash so its work runs once per show, even though both the close touch and
     * onAdHidden call it. It is reset to false each time a show starts.
     */
    private boolean isHotSplashClose;
    /**
     * True from the moment loadAd starts a request until onAdLoaded or onAdLoadFailed arrives.
     */
    private volatile boolean isRequestHotSplash = false;
    /**
     * Network name of the last loaded ad, passed to MonitorManager at show time. It is only
     * updated when a splash listener is set, so it can keep an older name or stay empty.
     */
    private volatile String mLoadHotSplashName = "";
    private RevenueListener mRevenueListener;
    /**
     * Retry task posted on mHandler by the show, failure and close paths. It repeats
     * loadHotSplash's scheduling, using the pid stored by the last loadHotSplash call.
     */
    private Runnable loadHotSplashRunnable = new Runnable() {
        @Override
        public void run() {
            log("loadHotSplash loadAppOpenAdRunnable run");
            TimeTaskManager.getInstance().addTimeTask(AppOpenAdManager.this.toString(),
                    new TimeTaskManager.TimeTaskCallback() {
                        @Override
                        public void taskTimeDown() {
                            // When the timer fires, the load is skipped if the Activity is gone or
                            // no pid has been stored. The cast requires mContext to be an
                            // Activity.
                            if (mContext != null && !((Activity) mContext).isFinishing()
                                    && mHotSplashPid != null) {
                                LogUtil.LogDByDebug(
                                        "net controller time down : " + AppOpenAdManager.this.toString());
                                loadAd(mHotSplashPid, hotSplashAdListener);
                            }
                        }
                    });
        }
    };

    private AppOpenAdManager() {
    }

    public static AppOpenAdManager getInstance() {
        if (instance == null) {
            synchronized (AppOpenAdManager.class) {
                if (instance == null) {
                    instance = new AppOpenAdManager();
                }
            }
        }
        return instance;
    }

    /**
     * Created with the context current at first use, and again after initSplash switches to another
     * context.
     */
    private FullScreenViewUtil getFullScreenView() {
        if (fullScreenViewUtil == null) {
            fullScreenViewUtil = new FullScreenViewUtil(mContext);
        }
        return fullScreenViewUtil;

    }

    /**
     * Clears every pending retry, or creates the main-looper handler on first use. Dropping
     * fullScreenViewUtil when the context changes makes getFullScreenView rebuild it for the new
     * Activity.
     */
    public void initSplash(Context ctx) {
        log("init splash");
        if (mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
        }else {
            mHandler = new Handler(Looper.getMainLooper());
        }
        if (mContext != ctx) {
            fullScreenViewUtil = null;
        }
        this.mContext = ctx;
    }

    private boolean adIsReady() {
        // Ready means three things: the SDK has finished initializing, an ad object exists, and
        // MAX reports that ad as loaded.
        return AppLovinSdkManager.getInstance().getApplovinSdk(mContext).isInitialized() && mAppOpenAd != null && mAppOpenAd.isReady();
    }

    /**
     * 请求热启动广告
     */
    public void loadHotSplash(final String pid) {
        log("loadHotSplash");
        // Returns before storing the pid, so a later retry still uses the previous pid.
        if (mContext == null || ((Activity) mContext).isFinishing()) {
            return;
        }
        mHotSplashPid = pid;
        if (mHotSplashPid == null) {
            return;
        }
        // The load does not start here. It starts when TimeTaskManager calls taskTimeDown for the
        // key taken from this instance's toString.
        TimeTaskManager.getInstance().addTimeTask(AppOpenAdManager.this.toString(),
                new TimeTaskManager.TimeTaskCallback() {
                    @Override
                    public void taskTimeDown() {
                        if (mContext != null && !((Activity) mContext).isFinishing()
                                && mHotSplashPid != null) {
                            LogUtil.LogDByDebug(
                                    "net controller time down : " + AppOpenAdManager.this.toString());
                            loadAd(mHotSplashPid, hotSplashAdListener);
                        }
                    }
                });
        //加载广告
    }

    private void loadAd(String pid, MaxAdListener listener) {
        log("loadAd");
        // Each load destroys and replaces the previous ad object. Only the newest one is checked by
        // adIsReady and shown.
        if (mAppOpenAd != null) {
            mAppOpenAd.destroy();
        }
        mAppOpenAd = new MaxAppOpenAd(pid);
        mAppOpenAd.setListener(listener);
        mAppOpenAd.setRevenueListener(revenueAdListener);
        //广告审核ID
        mAppOpenAd.setAdReviewListener(new MaxAdReviewListener() {
            @Override
            public void onCreativeIdGenerated(@NonNull String creativeId, @NonNull MaxAd maxAd) {
                if (adReviewListener != null){
                    adReviewListener.onCreativeIdGenerated(creativeId, maxAd);
                }
            }
        });

        // Set before the request so isRequestHotSplash already reads true while the load is in
        // flight.
        isRequestHotSplash = true;
        mAppOpenAd.loadAd();
    }

    /**
     * 展示热启动广告
     */
    public boolean showHotSplash() {
        log("showHotSplash ");
        // A successful show schedules no retry; the next load comes from closeSplash instead.
        if (mContext != null && showHotSplashAdIfReady()) {
            return true;
        }
        // The ad is not ready, so any pending retry is replaced with one due in 1000 * 60 = 60000
        // ms, which is one minute.
        if (mHandler != null) {
            mHandler.removeCallbacks(loadHotSplashRunnable);
            mHandler.postDelayed(loadHotSplashRunnable, 1000 * 60);
        }
        return false;
    }

    private boolean showHotSplashAdIfReady() {
        if (adIsReady()) {
            log("hot splash start show");
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isHotSplashClose = false;

                    // 创建一个逻辑处理类，
                    FullScreenViewUtil fullView = getFullScreenView();
                    // 将视图添加到Activity上。
                    fullView.addFullScreenView(new FullScreenViewUtil.CloseListener() {
                        @Override
                        public void onTouchCloseAd() {
                            log("splash onTouchCloseAd");
                            // Passes null, so the listener's onAdHidden receives null here. The
                            // onAdHidden that follows is then stopped by the isHotSplashClose
                            // guard.
                            closeSplash(null);

                        }
                    });


                }
            });
            // Starts monitoring with the network name from the last load. closeSplash stops it.
            MonitorManager.getInstance().startMonitor(UserAppHelper.getApplication(), 760,
                    "SPLASH2", mLoadHotSplashName);
            isPossiblyShowActivity = true;
            mAppOpenAd.showAd();
            return true;
        }
        //广告未就绪
        log("splash is not ready");
        return false;
    }

    private MaxAdListener hotSplashAdListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            isRequestHotSplash = false;
            log("HotSplash onAdLoaded ");
            if (mAppOpenSplashListener != null) {
                // A null ad records an empty network name instead of throwing.
                mLoadHotSplashName = ad != null ? ad.getNetworkName() : "";
                mAppOpenSplashListener.onAdLoaded(ad);
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitIdentifier, MaxError error) {
            isRequestHotSplash = false;
            log("HotSplash onAdLoadFailed errorCode: " + error.getCode() + "errorMsg: " + error.getMessage());
            // A load failure waits one minute before trying again.
            if (mHandler != null) {
                mHandler.removeCallbacks(loadHotSplashRunnable);
                mHandler.postDelayed(loadHotSplashRunnable, 1000 * 60);
            }
            if (mAppOpenSplashListener != null) {
                mAppOpenSplashListener.onAdLoadFailed(adUnitIdentifier, error.getCode(), error.getMessage());
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            log("HotSplash onAdDisplayed ");
            if (mAppOpenSplashListener != null) {
                mAppOpenSplashListener.onAdDisplayed(ad);
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            log("HotSplash onAdHidden ");
            closeSplash(ad);
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            log("HotSplash onAdClicked ");
            if (mAppOpenSplashListener != null) {
                mAppOpenSplashListener.onAdClicked(ad);
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            log("HotSplash onAdDisplayFailed ");
            // A display failure retries the load at once. closeSplash is not run on this path, so
            // isPossiblyShowActivity and the monitor keep their show-time state.
            if (mHandler != null) {
                mHandler.removeCallbacks(loadHotSplashRunnable);
                mHandler.post(loadHotSplashRunnable);
            }
            if (mAppOpenSplashListener != null) {
                mAppOpenSplashListener.onAdDisplayFailed(ad, error.getCode(), error.getMessage());
            }
        }
    };

    private void closeSplash(MaxAd ad) {
        // Returns on a second call for the same show, so the retry and the listener's onAdHidden
        // happen once.
        if (isHotSplashClose) {
            return;
        }
        isPossiblyShowActivity = false;
        MonitorManager.getInstance().stopMonitor();
        isHotSplashClose = true;

        // The overlay view is removed before the next load is queued. That load is posted at once
        // rather than after a delay.
        removeFullScreenView();
        // 加载下一个广告
        if (mHandler != null) {
            mHandler.removeCallbacks(loadHotSplashRunnable);
            mHandler.post(loadHotSplashRunnable);
        }
        if (mAppOpenSplashListener != null) {
            mAppOpenSplashListener.onAdHidden(ad);
        }
    }

    private void removeFullScreenView() {
        if (fullScreenViewUtil != null) {
            fullScreenViewUtil.removeFullScreenView();
        }
    }


    private void log(String message) {
    }

    public interface AppOpenSplashListener {
        void onAdLoaded(MaxAd ad);

        void onAdLoadFailed(String adUnitId, int errorCode, String errorMessage);

        void onAdDisplayed(MaxAd ad);

        void onAdHidden(MaxAd ad);

        void onAdClicked(MaxAd ad);

        void onAdDisplayFailed(MaxAd ad, int errorCode, String errorMessage);
    }

    /**
     * Attached to every new ad in loadAd, and passes paid revenue on to mRevenueListener when one
     * is set.
     */
    MaxAdRevenueListener revenueAdListener = new MaxAdRevenueListener() {
        @Override
        public void onAdRevenuePaid(MaxAd maxAd) {
            log("onAdRevenuePaid ");
            if (mRevenueListener != null) {
                mRevenueListener.onAdRevenuePaid(maxAd);
            }
        }
    };

    public void setRevenueListener(RevenueListener revenueListener) {
        mRevenueListener = revenueListener;
    }

    public void setAdListener(AppOpenSplashListener listener) {
        mAppOpenSplashListener = listener;
    }

    public void setAdReviewListener(AdReviewListener listener) {
        adReviewListener = listener;
    }

    public interface RevenueListener {
        void onAdRevenuePaid(MaxAd ad);
    }

    public interface AdReviewListener {
        void onCreativeIdGenerated(String creativeId, MaxAd ad);
    }

    public boolean isPossiblyShowActivity() {
        return isPossiblyShowActivity;
    }

    public boolean isRequestHotSplash() {
        return isRequestHotSplash;
    }

}

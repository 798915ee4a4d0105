/*
 * Wraps one AppLovin MAX full-screen ad (interstitial, rewarded or app-open) and tracks whether it
 * loads before a 50-second deadline. Each constructor posts a deadline runnable on a main-looper
 * handler and then attaches a listener to the ad. A load success cancels the runnable and records
 * the ad. A load failure cancels it and removes the adsKey entry from MaxAdStore. If the deadline
 * fires first, isDeadLine blocks every later load callback and the same entry is removed. Callers
 * poll isLoadAds and getAdInfo, and creative IDs from the review hook are stored and forwarded.
 */
package com.synovan.adapters;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;

public class MaxAdTimeoutWatcher implements MaxAdReviewListener {
    private final String TAG = "MaxTimeOutAds ";
    /**
     * Milliseconds, as postDelayed expects: 50 * 1000 gives 50000 ms.
     */
    private final int DEADLINE_TIMEOUT = 50 * 1000;
    private String adsKey = "";
    /**
     * Bound to the main looper, so the deadline runnable always runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set to true only by onAdCache for a non-null ad, and to false on load failure; the deadline
     * runnable leaves it unchanged.
     */
    private boolean isLoadAds = false;
    private MaxAd adInfo;
    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;
    private MaxAppOpenAd maxAppOpenAd;
    /**
     * Once the deadline runnable sets this to true, no code clears it, so the watcher stays
     * expired.
     */
    private boolean isDeadLine;
    /**
     * Epoch milliseconds stored as a double, taken when the instance is created, and replaceable
     * through the setter.
     */
    private double startRotaRequestTime = System.currentTimeMillis();
    private String creativeId;
    private MaxAdReviewListener maxAdReviewListener;


    /**
     * Field initializers run before this body, including the listener and runnable fields declared
     * further down, so handler, deadLineTimeOutRunnable and intListener are non-null here.
     */
    public MaxAdTimeoutWatcher(@NonNull String adsKey, MaxInterstitialAd interstitialAd) {
        log(" create timeOut MaxAds  adsKey " + adsKey + " interstitialAd：" + interstitialAd);
        this.adsKey = adsKey;
        // The deadline is armed before the listener is attached, so the 50 s window covers the
        // whole load.
        putDeadLineTimeOutRunnable();
        this.interstitialAd = interstitialAd;
        interstitialAd.setListener(intListener);
    }

    public MaxAdTimeoutWatcher(@NonNull String adsKey, MaxRewardedAd rewardedAd) {
        log(" create timeOut MaxAds  adsKey " + adsKey + " rewardedAd：" + rewardedAd);
        this.adsKey = adsKey;
        putDeadLineTimeOutRunnable();
        this.rewardedAd = rewardedAd;
        rewardedAd.setListener(videoListener);
    }

    public MaxAdTimeoutWatcher(@NonNull String adsKey, MaxAppOpenAd maxAppOpenAd) {
        log(" create timeOut MaxAds  adsKey " + adsKey + " mMaxAppOpenAd：" + maxAppOpenAd);
        this.adsKey = adsKey;
        putDeadLineTimeOutRunnable();
        this.maxAppOpenAd = maxAppOpenAd;
        maxAppOpenAd.setListener(hotSplashListener);

    }

    /**
     * Only the two load callbacks change state; display, hide, click and display-failure just log.
     */
    private MaxAdListener hotSplashListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(@NonNull MaxAd maxAd) {
            log("onAdLoaded hotSplashListener isDeadLine " + isDeadLine + maxAd);
            // A load arriving after the deadline, say at 55 s, is ignored: the store entry is
            // already gone and isLoadAds stays false.
            if (isDeadLine) return;
            onAdCache(maxAd);
        }

        @Override
        public void onAdDisplayed(@NonNull MaxAd maxAd) {
            log("onAdDisplayed");
        }

        @Override
        public void onAdHidden(@NonNull MaxAd maxAd) {
            log("onAdHidden");
        }

        @Override
        public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError maxError) {
            log("onAdLoadFailed hotSplashListener maxError " + maxError + " isDeadLine " + isDeadLine);
            if (isDeadLine) return;
            onAdCacheFail();
        }

        @Override
        public void onAdClicked(@NonNull MaxAd maxAd) {
            log("onAdClicked");
        }

        @Override
        public void onAdDisplayFailed(@NonNull MaxAd maxAd, @NonNull MaxError maxError) {
            log("onAdDisplayFailed");
        }

    };
    private MaxAdListener intListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(@NonNull MaxAd maxAd) {
            log("onAdLoaded intListener isDeadLine " + isDeadLine + " maxAd " + maxAd);
            if (isDeadLine) return;
            onAdCache(maxAd);
        }

        @Override
        public void onAdDisplayed(@NonNull MaxAd maxAd) {
            log("onAdDisplayed");
        }

        @Override
        public void onAdHidden(@NonNull MaxAd maxAd) {
            log("onAdHidden");
        }

        @Override
        public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError maxError) {
            log("onAdLoadFailed intListener isDeadLine " + isDeadLine);
            if (isDeadLine) return;
            onAdCacheFail();
        }

        @Override
        public void onAdClicked(@NonNull MaxAd maxAd) {
            log("onAdClicked");
        }

        @Override
        public void onAdDisplayFailed(@NonNull MaxAd maxAd, @NonNull MaxError maxError) {
            log("onAdDisplayFailed");
        }
    };
    /**
     * Same load handling as the other two listeners; onUserRewarded only logs.
     */
    private MaxRewardedAdListener videoListener = new MaxRewardedAdListener() {

        @Override
        public void onUserRewarded(@NonNull MaxAd maxAd, @NonNull MaxReward maxReward) {
            log("onUserRewarded");
        }


        @Override
        public void onAdLoaded(@NonNull MaxAd maxAd) {
            log("onAdLoaded videoListener isDeadLine " + isDeadLine + " maxAd " + maxAd);
            if (isDeadLine) return;
            onAdCache(maxAd);
        }

        @Override
        public void onAdDisplayed(@NonNull MaxAd maxAd) {
            log("onAdDisplayed");
        }

        @Override
        public void onAdHidden(@NonNull MaxAd maxAd) {
            log("onAdHidden");
        }

        @Override
        public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError maxError) {
            log("onAdLoadFailed videoListener isDeadLine " + isDeadLine);
            if (isDeadLine) return;
            onAdCacheFail();
        }

        @Override
        public void onAdClicked(@NonNull MaxAd maxAd) {
            log("onAdClicked");
        }

        @Override
        public void onAdDisplayFailed(@NonNull MaxAd maxAd, @NonNull MaxError maxError) {
            log("onAdDisplayFailed");
        }
    };

    /**
     * Cancels the pending deadline before anything else, so a success at 10 s can't be undone by
     * the runnable at 50 s.
     */
    private void onAdCache(MaxAd maxAd) {
        log("onAdCache adInfo " + maxAd);
        removeDeadLineTimeOutRunnable();
        // A null ad is handled like a failure and drops the store entry, but isLoadAds keeps its
        // previous value here.
        if (maxAd == null) removeCacheInstance();
        else {
            this.adInfo = maxAd;
            isLoadAds = true;
        }
    }

    private void onAdCacheFail() {
        log("onAdCacheFail");
        // Cancelling first keeps the deadline from later setting isDeadLine and removing the entry
        // a second time.
        removeDeadLineTimeOutRunnable();
        isLoadAds = false;
        removeCacheInstance();
    }

    // Once the deadline passes, late load callbacks are ignored and the cached entry is dropped.
    private Runnable deadLineTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            log("deanLineTimeOutRunnable");
            isDeadLine = true;
            // Store removal is keyed only by adsKey, so it acts on whatever MaxAdStore holds under
            // that key.
            removeCacheInstance();
        }
    };

    private void putDeadLineTimeOutRunnable() {
        // The same runnable instance is posted here and passed to removeCallbacks, which lets the
        // cancel match it.
        handler.postDelayed(deadLineTimeOutRunnable, DEADLINE_TIMEOUT);
    }

    private void removeCacheInstance() {
        log("removeCacheInstance ");
        // Shared by the deadline, failure and null-ad paths.
        MaxAdStore.removeMaxAds(adsKey);
    }

    private void removeDeadLineTimeOutRunnable() {
        log("removeDeadLineTimeOutRunnable");
        // Has no effect if the runnable has already run or was never posted.
        handler.removeCallbacks(deadLineTimeOutRunnable);
    }

    /**
     * True only after a non-null ad loaded before the deadline.
     */
    protected boolean isLoadAds() {
        return isLoadAds;
    }

    // Logging is disabled.
    private void log(String s) {
    }


    protected MaxAd getAdInfo() {
        return adInfo;
    }

    @Override
    public void onCreativeIdGenerated(@NonNull String creativeId, @NonNull MaxAd maxAd) {
        setCreativeId(creativeId);
        if (maxAdReviewListener != null)
            maxAdReviewListener.onCreativeIdGenerated(creativeId, maxAd);
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public MaxInterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public MaxRewardedAd getRewardedAd() {
        return rewardedAd;
    }

    public MaxAppOpenAd getMaxAppOpenAd() {
        return maxAppOpenAd;
    }

    /**
     * Pass null to stop forwarding; onCreativeIdGenerated checks for null.
     */
    public void setMaxAdReviewListener(MaxAdReviewListener maxAdReviewListener) {
        this.maxAdReviewListener = maxAdReviewListener;
    }

    public double getStartRotaRequestTime() {
        return startRotaRequestTime;
    }

    /**
     * Overrides the construction-time timestamp, in the same millisecond units.
     */
    public void setStartRotaRequestTime(double startRotaRequestTime) {
        this.startRotaRequestTime = startRotaRequestTime;
    }
}

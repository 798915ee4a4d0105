/*
 * Loads one AppLovin MAX native ad for a banner slot and renders it into a BannerView layout
 * before reporting success. startRequestAd takes the first id from adIdVals and makes sure the
 * AppLovin SDK is initialized. If it is not, it starts init and fails this attempt; otherwise it
 * builds a MaxNativeAdLoader whose listener stores the ad, its revenue and any exchange ids, then
 * calls renderBannerView. On render success the MAX view is bound to the BannerView's resource
 * ids, the ad is rendered into it, success is notified with ecpm and second-price data is
 * recorded; startShowAd later attaches that view. onFinishClearCache removes the view and destroys
 * the ad and loader, and extraReportParameter is cleared on each request and filled only when the
 * winner is AppLovin's exchange.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.common.common.utils.AdMathUtils;
import com.jh.bean.MaxPriceBean;
import com.jh.utils.ApplovinExchangeUtils;
import com.jh.utils.MaxPriceCalculator;
import com.jh.view.BannerView;

import app.facade.AdReportHub;
import listeners.AdListenerSet;

import java.util.HashMap;

public class MaxNativeAdapter extends BannerAdapterBase {

    // 三方SDK正常时广告价格
    private double ecpm = 0;
    /**
     * View set in onRenderSuccess and attached by startShowAd; onFinishClearCache clears it only
     * when rootView is present.
     */
    private com.applovin.mediation.nativeAds.MaxNativeAdView maxNativeAdView;
    private MaxNativeAdLoader nativeAdLoader;
    /**
     * Ad from the latest fill; renderBannerView reads its native ad, so it must be set before
     * rendering starts.
     */
    private MaxAd loadedNativeAd;
    private String mPid;
    public static final int ADPLAT_C2S_ID = 145;
    /**
     * Cleared at the start of every request and handed out by reference, so callers of
     * getExtraReportParameter see later updates from setBidPlatformId.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();

    @Override
    public Integer getMaxExchangePlatId() {
        // Platform id written into the report map when the winning network is AppLovin's own
        // exchange.
        return 146;
    }

    public MaxNativeAdapter(ViewGroup viewGroup, Context context, PlatformConfigs.AdPlatConfig platConfig, PlatformConfigs.AdConfigHolder adConfigHolder, AdListenerSet listenerSet) {
        super(viewGroup, context, platConfig, adConfigHolder, listenerSet);
    }

    @Override
    public boolean startRequestAd() {
        // Clearing here keeps exchange ids from an earlier fill out of this request's reports.
        extraReportParameter.clear();
        // An empty adIdVals still yields one empty element and is rejected by the isEmpty check
        // below; "," yields no elements and fails here.
        String[] adIds = adPlatConfig.adIdVals.split(",");
        if (adIds.length < 1) {
            return false;
        }
        mPid = adIds[0];
        log("广告开始 pid : " + mPid);
        if (TextUtils.isEmpty(mPid)) {
            return false;
        }
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            // When the SDK manager declines init at request time, the request is dropped.
            if (!ApplovinSdkManager.getInstance().InitAtRequest()) {
                return false;
            }

            // An uninitialized SDK is started with the max mediation provider and an empty key,
            // and this attempt returns false; a later request can load once init has finished.
            if (!ApplovinSdkManager.getInstance().isInit()) {
                ApplovinSdkManager.getInstance().setMediationProvider("max");
                ApplovinSdkManager.getInstance().initSDK(ctx, "", null);
                return false;
            } else {
                // Reset so getSDKPrice reports 0 until this load fills.
                ecpm = 0;
                nativeAdLoader = new MaxNativeAdLoader(mPid);
                nativeAdLoader.setAdReviewListener(new MaxAdReviewListener() {
                    @Override
                    public void onCreativeIdGenerated(@NonNull String creativeId, @NonNull MaxAd maxAd) {
                        log("creativeId:" + creativeId);
                        setCreativeId(creativeId);
                    }
                });
                nativeAdLoader.setNativeAdListener(new com.applovin.mediation.nativeAds.MaxNativeAdListener() {
                    @Override
                    public void onNativeAdLoaded(@Nullable com.applovin.mediation.nativeAds.MaxNativeAdView nativeAdView, MaxAd ad) {
                        log("onNativeAdLoaded MaxNativeAdView " + nativeAdView + " MaxAd " + ad);
                        // A load callback without an ad is treated as a failure with code -999.
                        if (null == ad) {
                            notifyRequestAdFail(-999, "");
                            return;
                        }
                        AdReportHub.getInstance().trackAd(ad);
                        String revenuePrecision = ad.getRevenuePrecision();
                        // Revenue is taken as MAX reports it; the same value later goes to
                        // notifyRequestAdSuccess and getSDKPrice.
                        ecpm = ad.getRevenue();
                        String networkName = ad.getNetworkName();

                        log("Max auction success price " + ecpm + " network " + networkName + " getRevenuePrecision " + revenuePrecision);
                        loadedNativeAd = ad;
                        setBidPlatformId(networkName);
                        // Success is reported only from the render callback, so a fill that fails
                        // to render ends as a request failure.
                        renderBannerView(ecpm,ad);
                    }

                    @Override
                    public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
                        log(" onNativeAdLoadFailed error" + error.getMessage());
                        notifyRequestAdFail(error.getCode(), error.getMessage());
                    }

                    @Override
                    public void onNativeAdExpired(MaxAd ad) {
                        // Expiry only logs; the stored ad and view are left in place.
                        log(" onNativeAdExpired ");
                    }

                    @Override
                    public void onNativeAdClicked(MaxAd ad) {
                        log(" onNativeAdClicked ");
                        AdReportHub.getInstance().trackAd(ad);
                        notifyClickAd();
                    }

                });

                if (nativeAdLoader != null) {
                    // The floor is applied before loadAd so that it applies to this auction.
                    backFloorPriceToMax(nativeAdLoader);
                    nativeAdLoader.loadAd();
                }
            }
            // True means the load was started; the outcome arrives through the listener.
            return true;
        }
        return false;
    }

    public void backFloorPriceToMax(MaxNativeAdLoader nativeAdLoader) {
        // The SetMaxIdPrice custom parameter defaults to "0" when absent; only the exact value "1"
        // sends the floor price to MAX.
        String maxIdPriceConfig = AdMathUtils.getString(adzConfig.customParams.get("SetMaxIdPrice"), "0");
        boolean isSetMaxIdPrice = TextUtils.equals(maxIdPriceConfig, "1");
        if (isSetMaxIdPrice) {
            MaxFloorPriceHelper.setNativeBackFloorPriceToMax(nativeAdLoader, getBidOrWfFloorPrice());
        }
    }

    private void setBidPlatformId(String networkName) {
        // Only exchange fills add these entries: platformId 146, isSubPlat 3 and the configured
        // platId as parent.
        if (ApplovinExchangeUtils.isMaxApplovinExchange(networkName)) {
            extraReportParameter.put("platformId", getMaxExchangePlatId());
            extraReportParameter.put("isSubPlat", 3);
            extraReportParameter.put("pPlatId", adPlatConfig.platId);
        }
    }

    private void renderBannerView(double ecpm, MaxAd maxAd) {
        // Reads the stored field rather than the maxAd argument; both refer to the same ad when
        // called from onNativeAdLoaded.
        MaxNativeAd maxNativeAd = loadedNativeAd.getNativeAd();
        FrameLayout frameLayout = new FrameLayout(ctx);
        BannerView.BannerViewBuilder builder = new BannerView.BannerViewBuilder();
        builder.setRenderType(2)
                .setNativeAdLayout(frameLayout)
                .setMediaLayoutType(3)
                .setFixType(2)
                .setRatio(maxNativeAd.getMediaContentAspectRatio());

        builder.build(ctx).render(new BannerView.NativeAdRenderListener() {
            @Override
            public void onRenderSuccess(BannerView adView) {
                log("onRenderSuccess ");
                MaxNativeAdView nativeAdView = createNativeAdView(adView);
                maxNativeAdView = nativeAdView;
                // If the cache was cleared while rendering or no root view exists, the request
                // fails instead of rendering into a detached view.
                if (nativeAdLoader == null || loadedNativeAd == null || rootView == null) {
                    notifyRequestAdFail(-999, "");
                    return;
                }
                nativeAdLoader.render(nativeAdView, loadedNativeAd);
                notifyRequestAdSuccess(ecpm);
                // Price data is derived from the ad's revenue and the bidding state, then stored
                // as the success platform and second prices and reported with the network
                // placement and mPid.
                MaxPriceBean maxPriceBean = MaxPriceCalculator.getInstance().getMaxPriceBean(maxAd,adzConfig,isBidding(),getMaxPricePlatId(null),getMaxPriceAdzPlat(null),maxAd.getRevenue());
                setMaxPriceSuccessPlat(maxPriceBean.getMaxPriceSuccessPlat());
                setSecondPriceMax(maxPriceBean.getSecondBidPrice(),maxPriceBean.getSecondBidPriceBackUp(),maxPriceBean.getPriceAdzPlat());
                reportMaxBidPriceRequestSuccess(maxPriceBean.getMaxPriceSuccessPlat(),maxAd.getNetworkPlacement(),mPid);
            }

            @Override
            public void onRenderFail(String reason) {
                log("onRenderFail ");
                notifyRequestAdFail(-999, reason);
            }
        });
    }

    /**
     * Maps each MAX asset (media, title, body, icon, options, call to action) to the matching
     * resource id in the rendered BannerView.
     */
    private MaxNativeAdView createNativeAdView(BannerView adView) {
        // Set up ad view
        MaxNativeAdViewBinder maxNativeAdViewBinder =
                new MaxNativeAdViewBinder.Builder(adView)
                        .setMediaContentViewGroupId(adView.getMediaViewResId())
                        .setTitleTextViewId(adView.getTitleResId())
                        .setBodyTextViewId(adView.getDescResId())
                        .setIconImageViewId(adView.getIconViewResId())
                        .setOptionsContentViewGroupId(adView.getAdchoiceViewResId())
                        .setCallToActionButtonId(adView.getActionResId()).build();

        return new MaxNativeAdView(maxNativeAdViewBinder, ctx);
    }

    @Override
    public void startShowAd() {
        log("startShowAd ");
        // Showing needs a live activity plus both the loaded ad and the rendered view, so a
        // cleared or unrendered request shows nothing.
        if (ctx == null || ((Activity) ctx).isFinishing() || loadedNativeAd == null || maxNativeAdView == null) {
            return;
        }
        // The show is notified before the view is added to the container.
        notifyShowAd();
        addAdView(maxNativeAdView);
    }

    @Override
    public double getSDKPrice() {
        // Negative revenue is reported as 0.
        return ecpm > 0 ? ecpm : 0;
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // The view reference is dropped only when rootView is present. The loader and ad are
        // destroyed whether or not a view was rendered.
        if (maxNativeAdView != null) {
            if (rootView != null) {
                rootView.removeView(maxNativeAdView);
                maxNativeAdView = null;
            }
        }
        if (nativeAdLoader != null && loadedNativeAd != null) {
            nativeAdLoader.destroy(loadedNativeAd);
            // The ad is destroyed before the loader, and loadedNativeAd is nulled so startShowAd
            // returns early afterwards.
            nativeAdLoader.destroy();
            loadedNativeAd = null;
        }
    }

    @Override
    public HashMap<String, Object> getExtraCreativeInfo(int adType) {
        HashMap<String, Object> map = new HashMap<>();
        // Creative info is looked up by mPid; an empty result is returned as null.
        AdReportHub.getInstance().fillCreativeInfo(map, mPid, adType);
        return map.isEmpty() ? null : map;
    }

    /**
     * The body is empty, so every log call in this adapter discards its message.
     */
    private void log(String msg) {
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        // Returns the live map, not a copy.
        return extraReportParameter;
    }



}

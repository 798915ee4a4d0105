/*
 * Once the Amazon SDK reports a successful init, requests an Amazon bid for a MAX banner and
 * passes the result to MaxBannerAdCallback. The fields are package-visible because that callback
 * reads manager, ids and adView through this listener.
 */
package com.synovan.adapters;

import android.content.Context;

import com.amazon.aps.ads.model.ApsAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

class MaxBannerInitListener implements SdkInitHelper.InitCallback {
    final AmazonAdsManager manager;
    final String[] ids;
    final Context context;
    final MaxAdView adView;

    MaxBannerInitListener(AmazonAdsManager manager, String[] ids, Context context, MaxAdView adView) {
        this.manager = manager;
        this.ids = ids;
        this.context = context;
        this.adView = adView;
    }

    @Override
    public void onInitSucceed(Object o) {
        AppLovinSdkUtils.Size size = MaxAdFormat.BANNER.getSize();
        manager.log(" Banner passAmazonExtraParameterIntoBanner rawSize: " + size.toString());
        // The bid size is taken from MAX's banner format rather than fixed numbers, paired with
        // the slot in ids[1].
        final DTBAdSize adSize = new DTBAdSize(size.getWidth(), size.getHeight(), ids[1]);
        DTBAdRequest dtbAdRequest = new DTBAdRequest(context, new DTBAdNetworkInfo(ApsAdNetwork.MAX));
        dtbAdRequest.setSizes(adSize);
        dtbAdRequest.loadAd(new MaxBannerAdCallback(this));
    }

    /**
     * Init failure is ignored: no bid is requested, and this path adds no Amazon extras to the ad
     * view.
     */
    @Override
    public void onInitFail(Object o) {
    }
}

/*
 * After Amazon SDK init succeeds, requests one interstitial-sized Amazon bid for the slot in
 * ids[1] and hands the result to MaxInterstitialAdCallback, which writes it onto the stored
 * MaxInterstitialAd.
 */
package com.synovan.adapters;

import android.content.Context;

import com.amazon.aps.ads.model.ApsAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.ads.MaxInterstitialAd;

class MaxInterstitialInitListener implements SdkInitHelper.InitCallback {
    final AmazonAdsManager manager;
    final Context context;
    final String[] ids;
    final MaxInterstitialAd ad;

    MaxInterstitialInitListener(AmazonAdsManager manager, Context context, String[] ids, MaxInterstitialAd ad) {
        this.manager = manager;
        this.context = context;
        this.ids = ids;
        this.ad = ad;
    }

    @Override
    public void onInitSucceed(Object o) {
        DTBAdRequest dtbAdRequest = new DTBAdRequest(context, new DTBAdNetworkInfo(ApsAdNetwork.MAX));
        dtbAdRequest.setSizes(new DTBAdSize.DTBInterstitialAdSize(ids[1]));
        dtbAdRequest.loadAd(new MaxInterstitialAdCallback(this));
    }

    /**
     * On init failure nothing is requested, so the interstitial receives no Amazon parameters from
     * this listener.
     */
    @Override
    public void onInitFail(Object o) {
    }
}

/*
 * After Amazon SDK init succeeds, requests a video bid for the slot in ids[1] and routes the
 * result to MaxRewardedAdCallback; an init failure leaves the rewarded ad untouched.
 */
package com.synovan.adapters;

import android.content.Context;

import com.amazon.aps.ads.model.ApsAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.ads.MaxRewardedAd;

class MaxRewardedInitListener implements SdkInitHelper.InitCallback {
    final AmazonAdsManager manager;
    final Context context;
    final String[] ids;
    final MaxRewardedAd ad;

    MaxRewardedInitListener(AmazonAdsManager manager, Context context, String[] ids, MaxRewardedAd ad) {
        this.manager = manager;
        this.context = context;
        this.ids = ids;
        this.ad = ad;
    }

    @Override
    public void onInitSucceed(Object o) {
        DTBAdRequest dtbAdRequest = new DTBAdRequest(context, new DTBAdNetworkInfo(ApsAdNetwork.MAX));
        // The video size is fixed at 320x480 here, unlike the banner path, which reads its size
        // from MAX.
        dtbAdRequest.setSizes(new DTBAdSize.DTBVideo(320, 480, ids[1]));
        dtbAdRequest.loadAd(new MaxRewardedAdCallback(this));
    }

    @Override
    public void onInitFail(Object o) {
    }
}

/*
 * Receives the outcome of the Amazon banner bid started by MaxBannerInitListener and writes it
 * onto that listener's MAX ad view as local extra parameters.
 */
package com.synovan.adapters;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdResponse;

class MaxBannerAdCallback implements DTBAdCallback {
    final MaxBannerInitListener listener;

    MaxBannerAdCallback(MaxBannerInitListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(@NonNull AdError adError) {
        if (adError != null) {
            listener.manager.log(" Banner passAmazonExtraParameterIntoBanner onFailure: " + adError.getMessage());
            listener.adView.setLocalExtraParameter("amazon_ad_error", adError);
        }
        // The slot id is set on both failure and success, so the view carries it whatever the bid
        // result; the error or response is added only when it is non-null.
        listener.adView.setLocalExtraParameter("amazon_ad_banner_slotid", listener.ids[1]);
    }

    @Override
    public void onSuccess(@NonNull DTBAdResponse adResponse) {
        listener.manager.log(" Banner passAmazonExtraParameterIntoBanner onSuccess: ");
        if (adResponse != null) {
            listener.adView.setLocalExtraParameter("amazon_ad_response", adResponse);
        }
        listener.adView.setLocalExtraParameter("amazon_ad_banner_slotid", listener.ids[1]);
    }
}

/*
 * Receives the Amazon video bid outcome for a MAX rewarded ad and records it as local extra
 * parameters on the ad held by MaxRewardedInitListener.
 */
package com.synovan.adapters;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdResponse;

class MaxRewardedAdCallback implements DTBAdCallback {
    final MaxRewardedInitListener listener;

    MaxRewardedAdCallback(MaxRewardedInitListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(@NonNull AdError adError) {
        if (adError != null) {
            listener.manager.log(" Video passAmazonExtraParameterIntoVideo onFailure: " + adError.getMessage());
            listener.ad.setLocalExtraParameter("amazon_ad_error", adError);
        }
        // "amazon_ad_video_slotid" is set whether or not the bid failed, while "amazon_ad_error"
        // and "amazon_ad_response" are each set only for a non-null argument.
        listener.ad.setLocalExtraParameter("amazon_ad_video_slotid", listener.ids[1]);
    }

    @Override
    public void onSuccess(@NonNull DTBAdResponse adResponse) {
        listener.manager.log(" Video passAmazonExtraParameterIntoVideo onSuccess: ");
        if (adResponse != null) {
            listener.ad.setLocalExtraParameter("amazon_ad_response", adResponse);
        }
        listener.ad.setLocalExtraParameter("amazon_ad_video_slotid", listener.ids[1]);
    }
}

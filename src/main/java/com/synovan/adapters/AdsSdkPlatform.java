/*
 * Starts the AdsSdkManager singleton with the app key, forwards privacy-state updates only once
 * that manager reports it is initialised, and returns the fixed platform id table to callers.
 */
package com.synovan.adapters;

import android.app.Application;

public class AdsSdkPlatform extends AdPlatformBase {

    public static final int[] PLAT_IDS = new int[]{
            108,
            807,
            881,
            144,
            110,
    };

    @Override
    public void initAdsSdk(Application application, String appKey) {
        AdsSdkManager.getInstance().initSDK(application, appKey, null);
    }

    @Override
    public void updatePrivacyStates() {
        if (AdsSdkManager.getInstance().isInit()) {
            AdsSdkManager.getInstance().updatePrivacyStates();
        }
    }


    @Override
    public int[] getPLAT_IDS() {
        return PLAT_IDS;
    }


}

/*
 * Binds platform ids 283, 415 and 416 to one adapter that initializes AdsSdkManager's singleton
 * with the application and app key and no callback.
 */
package com.synovan.adapters;

import android.app.Application;

public class AdsSdkAdapter extends AdPlatformBase {

    public static final int[] PLAT_IDS = new int[]{283, 415, 416};

    @Override
    public int[] getPLAT_IDS() {
        return PLAT_IDS;
    }

    @Override
    public void initAdsSdk(Application application, String appKey) {
       AdsSdkManager.getInstance().initSDK(application, appKey, null);
    }

}

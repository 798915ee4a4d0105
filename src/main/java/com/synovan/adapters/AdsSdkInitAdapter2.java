/*
 * Adapter for platform ids 642 and 244 that passes SDK initialization to the UnityInitManager
 * singleton, and forwards privacy-state updates to it only once it reports being initialized.
 */
package com.synovan.adapters;

import android.app.Application;

public class AdsSdkInitAdapter2 extends AdPlatformBase {

    public static final int[] PLAT_IDS = {642, 244};

    @Override
    public int[] getPLAT_IDS() {
        return PLAT_IDS;
    }

    @Override
    public void initAdsSdk(Application application, String appKey) {
        UnityInitManager.getInstance().initSDK(application, appKey, null);
    }

    /**
     * 更新隐私协议站
     */
    @Override
    public void updatePrivacyStates() {

        if (UnityInitManager.getInstance().isInit()) {
            UnityInitManager.getInstance().updatePrivacyStates();
        }
    }

}

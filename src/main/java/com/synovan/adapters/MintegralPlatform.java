/*
 * Reports a fixed array of platform ids, hands SDK initialization to the MintegralSdkManager
 * singleton, and pushes privacy states to it only after it has been initialized.
 */
package com.synovan.adapters;

import android.app.Application;

/**
 * 平台，提供平台id并初始化SDK
 */
public class MintegralPlatform extends AdPlatformBase {
	
	public final static int[] PLAT_IDS = new int[]{744, 885, 284, 891};
	
	@Override
	public int[] getPLAT_IDS() {
		return PLAT_IDS;
	}
	
	@Override
	public void initAdsSdk(Application application, String showId) {
		MintegralSdkManager.getInstance().initSDK(application, showId, null);
	}
	
	@Override
	public void updatePrivacyStates() {
		if(MintegralSdkManager.getInstance().isInit()){
			MintegralSdkManager.getInstance().updatePrivacyStates();
		}
		
	}
}

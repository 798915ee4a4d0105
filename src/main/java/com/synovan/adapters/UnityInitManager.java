/*
 * Holds one lazily created instance that initialises the Unity Ads SDK. Before initialisation it
 * writes a gdpr.consent flag to Unity MetaData, based on the GDPR mode and the user's EEA location
 * and personal-ads choice. It hands the outcome to the base-class success or failure callbacks,
 * keeping the failure error and message for getError and getMessage. Privacy updates separately
 * write a child-directed flag.
 */
package com.synovan.adapters;

import android.content.Context;

import com.common.common.UserAppHelper;
import com.jh.utils.AgeRestrictionUtil;
import com.jh.utils.AsyncTaskRunner;
import com.jh.utils.GdprCustomConfig;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

public class UnityInitManager extends BaseSdkAdapter {

    private static final String CHILD_DIRECTED_DATA_KEY = "user.nonbehavioral";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    static volatile UnityInitManager instance;

    private UnityInitManager() {
        this.TAG = "UnityInitManager ";
    }

    public static UnityInitManager getInstance() {
        if (instance == null) {
            synchronized (UnityInitManager.class) {
                if (instance == null) {
                    instance = new UnityInitManager();
                }
            }
        }

        return instance;
    }

    private UnityAds.UnityAdsInitializationError mError = null;
    private String mMessage;

    public UnityAds.UnityAdsInitializationError getError() {
        return mError;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * getProhibitedAdzPlatId returns this array itself, so a caller that changes it changes what
     * later calls see.
     */
    private int[] PROHIBITED_ADZ_PLAT_ID = new int[]{
            6
    };
    @Override
    public int[] getProhibitedAdzPlatId() {
        return PROHIBITED_ADZ_PLAT_ID;
    }

    @Override
    public void initPlatforSDK(Context ctx) {

        // With stable GDPR inside the EEA, consent follows the personal-ads choice. With stable
        // GDPR outside the EEA, no flag is written and isUserConsent stays false, used only in the
        // log. Without stable GDPR, consent is set to true.
        boolean isStableGDPR = isExecuteStableGDPR(ctx);
        boolean isUserConsent = false;
        if (isStableGDPR){
            boolean isLocationEea = AsyncTaskRunner.getInstance().isLocationEea(ctx);
            boolean isAllowPersonalAds = AsyncTaskRunner.getInstance().isAllowPersonalAds(ctx);
            if(isLocationEea){
                MetaData metaData = new MetaData(ctx);
                if (isAllowPersonalAds) {

                    isUserConsent = true;
                    metaData.set("gdpr.consent", true);
                } else {
                    isUserConsent = false;

                    metaData.set("gdpr.consent", false);
                }
                metaData.commit();
            }
        }else {

            isUserConsent = true;
            MetaData metaData = new MetaData(ctx);
            metaData.set("gdpr.consent", true);
            metaData.commit();
        }

        log(" UmpDialogUtil setHasUserConsent " + isUserConsent + " getGDPRCustom " + GdprCustomConfig.getInstance().getGDPRCustom()+ " isLocationEea " + AsyncTaskRunner.getInstance().isLocationEea(ctx));

        UnityAds.initialize(ctx, FIRSTID, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                OnInitSuccess("");
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {

                // A failure is stored both in the base initErrorMsg and in mError and mMessage
                // before OnInitFaile runs.
                initErrorMsg = message;
                mError = error;
                mMessage = message;
                OnInitFaile(message);
            }
        });
    }

    @Override
    public void updatePrivacyStates() {
        setChildDirected(AgeRestrictionUtil.isAgeRestrictedUser(), UserAppHelper.getApplication());
    }

    /**
     * A null context writes nothing; otherwise the flag is committed under the user.nonbehavioral
     * key.
     */
    public void setChildDirected(boolean isChildDirected, Context context) {
        if (context != null) {
            MetaData metaDataPrivacySetting = new MetaData(context);
            metaDataPrivacySetting.set(CHILD_DIRECTED_DATA_KEY, isChildDirected);
            metaDataPrivacySetting.commit();
        }
    }
}

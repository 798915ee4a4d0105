/*
 * Sets BidMachine's GDPR consent flags from the stable-GDPR check, the user's region and their
 * personalised-ads choice, then starts the SDK. Success is reported through OnInitSuccess once the
 * SDK's callback fires. One shared instance is created lazily. updatePrivacyStates separately
 * pushes the age-restriction flag to BidMachine as COPPA.
 */
package com.synovan.adapters;

import android.content.Context;

import com.jh.utils.AgeRestrictionUtil;
import com.jh.utils.AsyncTaskRunner;
import com.jh.utils.GdprCustomConfig;

import io.bidmachine.BidMachine;
import io.bidmachine.InitializationCallback;

public class BidmachineInitManager extends BaseSdkAdapter {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile BidmachineInitManager instance;
    private int[] PROHIBITED_ADZ_PLAT_ID = {69};

    private BidmachineInitManager() {
        TAG = "BidmachineInitManager ";
    }

    public static BidmachineInitManager getInstance() {
        if (instance == null) {
            synchronized (BidmachineInitManager.class) {
                if (instance == null) {
                    instance = new BidmachineInitManager();
                }
            }
        }

        return instance;
    }

    @Override
    public int[] getProhibitedAdzPlatId() {
        return PROHIBITED_ADZ_PLAT_ID;
    }

    @Override
    public void initPlatforSDK(Context context) {
        boolean eea = false;
        boolean isUserConsent = false;
        // On the stable-GDPR path, EEA users are flagged as subject to GDPR, with consent equal to
        // their personalised-ads choice. Users outside the EEA get no GDPR calls and are logged as
        // not consenting. Off that path, both flags are forced to true.
        if (isExecuteStableGDPR(context)) {
            eea = AsyncTaskRunner.getInstance().isLocationEea(context);
            isUserConsent = AsyncTaskRunner.getInstance().isAllowPersonalAds(context);
            if (eea && isUserConsent) {
                // user allow pa and eea behavior
                BidMachine.setSubjectToGDPR(true);
                BidMachine.setConsentStatus(true);
            } else if (eea){
                // user disallow pa and eea behavior
                BidMachine.setSubjectToGDPR(true);
                BidMachine.setConsentStatus(false);
            } else {
                isUserConsent = false;
            }
        } else {
            BidMachine.setSubjectToGDPR(true);
            BidMachine.setConsentStatus(true);
            isUserConsent = true;
        }
        log(" UmpDialogUtil setHasUserConsent " + isUserConsent + " getGDPRCustom " + GdprCustomConfig.getInstance().getGDPRCustom() + " isLocationEea " + AsyncTaskRunner.getInstance().isLocationEea(context));

        // Success is reported only from the SDK callback, so callers learn that initialisation
        // finished asynchronously.
        BidMachine.initialize(context, FIRSTID, new InitializationCallback() {
            @Override
            public void onInitialized() {
                OnInitSuccess("");
            }
        });

    }

    @Override
    public void updatePrivacyStates() {
        BidMachine.setCoppa(AgeRestrictionUtil.isAgeRestrictedUser());
    }
}

/*
 * Wraps Google's User Messaging Platform consent flow behind GDPRProvider. Both show methods
 * refresh the consent information first and only then show a form. The in-app path shows the
 * privacy options form; the launcher path shows the consent form only if UMP says one is required.
 * Region and ad checks read the stored consent status, and the personal-ads check also reads the
 * IAB TCF purpose string that the consent form writes to the default shared preferences.
 */
package app.facade.impl;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.common.common.UserAppHelper;
import com.common.route.privacy.GDPRProvider;
import com.common.route.privacy.NewGDPRDelegate;
import com.common.route.privacy.UmpResultListener;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * GDPR consent through Google UMP. The delegate hears (requestType, 1, "") when consent is done (or not needed),
 * (requestType, 0, error) when it fails; the launcher's request type is 0, the in-app one is its trigger.
 */
public class GdprProviderImpl implements GDPRProvider {
    private UmpResultListener umpResultListener;

    @Override
    public void init(Context context) {
        // Only gets the consent information object; nothing is requested from the server here.
        UserMessagingPlatform.getConsentInformation(context);
    }

    @Override
    public int getGDPRStateCode(Context context) {
        // Returns UMP's ConsentStatus constant as an int.
        return UserMessagingPlatform.getConsentInformation(context).getConsentStatus();
    }

    @Override
    public void showGDPRInApp(Context context, int trigger, String iabAppId, NewGDPRDelegate delegate) {
        // The cast needs an Activity context.
        requestConsent((Activity) context, trigger, true, delegate);
    }

    @Override
    public void showGDPRInLauncher(Context context, NewGDPRDelegate delegate) {
        requestConsent((Activity) context, 0, false, delegate);
    }

    private void requestConsent(Activity activity, int requestType, boolean inApp, NewGDPRDelegate delegate) {
        // Built once so that both form paths report through the same completion as the update
        // failure below.
        ConsentForm.OnConsentFormDismissedListener dismissed = error -> complete(delegate, requestType, error);
        // The form is shown only from the success listener, so it always sees freshly updated
        // consent information.
        UserMessagingPlatform.getConsentInformation(activity).requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(), () -> {
            if (inApp) {
                UserMessagingPlatform.showPrivacyOptionsForm(activity, dismissed);
            } else {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, dismissed);
            }
        }, error -> complete(delegate, requestType, error));
    }

    private static void complete(NewGDPRDelegate delegate, int requestType, FormError error) {
        // A null delegate drops the result.
        if (delegate != null) {
            delegate.onComplete(requestType, error == null ? 1 : 0, error == null ? "" : error.getMessage());
        }
    }

    @Override
    public boolean locationInEeaOrUnknown() {
        // UNKNOWN, REQUIRED and OBTAINED all count as inside the region; only NOT_REQUIRED counts
        // as outside.
        return getGDPRStateCode(UserAppHelper.getApplication()) != ConsentInformation.ConsentStatus.NOT_REQUIRED;
    }

    @Override
    public boolean isSatisfiedGDPREngagement() {
        // canRequestAds is UMP's own answer, based on consent that was obtained or not needed.
        return UserMessagingPlatform.getConsentInformation(UserAppHelper.getApplication()).canRequestAds();
    }

    /** Outside the consent region, or the user consented to purpose 1 (store and access information on the device). */
    @Override
    public boolean isAllowShowPersonalAds(Context context) {
        // An empty purpose string, meaning no TCF data is stored, fails startsWith, so inside the
        // region personal ads stay off until consent is written.
        return !locationInEeaOrUnknown()
                || PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_PurposeConsents", "").startsWith("1");
    }

    @Override
    public void setUmpResultListener(UmpResultListener listener) {
        umpResultListener = listener;
    }

    @Override
    public boolean canCollectDataInEEA(Context context) {
        // Uses the same rule as personal ads.
        return isAllowShowPersonalAds(context);
    }

    @Override
    public boolean isUseUmp() {
        return true;
    }
}

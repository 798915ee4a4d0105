// Stand-in for Google's User Messaging Platform (UMP consent SDK, not on Maven Central): the members the app calls.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/** Shows the consent form: a dialog whose answer is kept in the TCF preference and makes the status OBTAINED. */
public class UserMessagingPlatform {
    private static ConsentInformation consentInformation;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null || consentInformation.context != context.getApplicationContext()) {
            consentInformation = new ConsentInformation(context.getApplicationContext());
        }
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            showPrivacyOptionsForm(activity, listener);
        } else {
            listener.onConsentFormDismissed(null);
        }
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        if (info.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            listener.onConsentFormDismissed(new FormError(3, "Privacy options form is not required."));
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("We and our partners use data for personalised ads and measurement. Do you consent?")
                .setPositiveButton("Consent", (dialog, which) -> info.answer(true))
                .setNegativeButton("Do not consent", (dialog, which) -> info.answer(false))
                .setOnDismissListener(dialog -> listener.onConsentFormDismissed(null))
                .show();
    }
}

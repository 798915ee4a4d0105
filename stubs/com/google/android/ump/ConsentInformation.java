// Stand-in for Google's User Messaging Platform (UMP consent SDK, not on Maven Central): the members the app calls.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The consent state, kept in the default preferences as UMP does (IABTCF_PurposeConsents). Consent is required
 * where the device's country is in the EEA, the UK or Switzerland (UMP asks its server by IP; this asks the locale).
 */
public class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private static final List<String> CONSENT_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE",
            "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB", "CH");
    final Context context;
    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        if (getConsentStatus() != ConsentStatus.OBTAINED) {
            boolean required = CONSENT_COUNTRIES.contains(Locale.getDefault().getCountry());
            prefs.edit().putInt("ump_consent_status", required ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED).apply();
        }
        success.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() {
        return prefs.getInt("ump_consent_status", ConsentStatus.UNKNOWN);
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
    }

    void answer(boolean consent) {
        prefs.edit().putInt("ump_consent_status", ConsentStatus.OBTAINED)
                .putString("IABTCF_PurposeConsents", consent ? "1111111111" : "0000000000").apply();
    }
}

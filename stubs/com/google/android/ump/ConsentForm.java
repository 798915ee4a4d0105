// Stand-in for Google's User Messaging Platform (UMP consent SDK, not on Maven Central): the members the app calls.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}

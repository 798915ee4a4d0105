package com.common.route.privacy;

import android.app.Activity;
import android.content.Context;

/** Route: the privacy policy and terms of service pages. */
public interface PrivacyBaseProvider {
    void gotoPrivacyPolicy(Activity activity);

    void gotoTermsService(Activity activity);

    boolean isShowPrivacy(Context context);
}

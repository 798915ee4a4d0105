/*
 * Opens the privacy policy or terms of service URL from string resources in a viewing app, and
 * records in shared preferences that the privacy policy was opened.
 */
package app.facade.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.common.common.utils.SharedPreferencesUtil;
import com.common.route.privacy.PrivacyBaseProvider;

import water.color.sort.puzzle.games.R;

/** Opens the privacy policy and the terms of service in the browser; remembers that the policy was shown. */
public class PrivacyProviderImpl implements PrivacyBaseProvider {
    @Override
    public void gotoPrivacyPolicy(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_policy_url))));
        // Set only after startActivity returns; opening the terms of service does not set it.
        SharedPreferencesUtil.getInstance().setBoolean(activity, "privacy_shown", true);
    }

    @Override
    public void gotoTermsService(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.terms_service_url))));
    }

    @Override
    public boolean isShowPrivacy(Context context) {
        // False until gotoPrivacyPolicy has run once; nothing here clears the flag.
        return SharedPreferencesUtil.getInstance().getBoolean(context, "privacy_shown", false);
    }
}

/*
 * Static privacy entry points. The policy and terms navigation and isPrivacyShown forward to the
 * PrivacyBaseProvider from ServiceLocator. The remaining methods return fixed values: policy
 * unavailable, privacy enabled, dialog needed.
 */
package app.privacy;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.common.common.managers.PrivacyDelegate;
import com.common.common.utils.AppLogger;
import com.common.route.privacy.PrivacyBaseProvider;

import router.ServiceLocator;

public class PrivacyHelper {
    /**
     * Cached after the first non-null lookup; a null lookup is not stored, so later calls ask
     * ServiceLocator again.
     */
    private static PrivacyBaseProvider provider;


    public static void initPrivacy(Context context, PrivacyDelegate privacyDelegate) {
    }

    private static PrivacyBaseProvider getProvider() {
        if (provider == null) {
            provider = ServiceLocator.getInstance().getProvider(PrivacyBaseProvider.class);
        }
        return provider;
    }

    public static void resetPrivacy() {
    }


    public static boolean isPrivacyPolicyAvailable() {
        return false;
    }

    public static boolean isPrivacyEnabled() {
        return true;
    }

    public static void showPrivacyDialog(Context context, PrivacyDelegate privacyDelegate) {
    }

    /**
     * Marked for exposure to WebView JavaScript; without a provider the call only logs.
     */
    @JavascriptInterface
    public static void gotoPrivacyPolicyStatic(Activity activity) {
        AppLogger.debug("COM-PrivacyHelper", "method gotoPrivacyPolicyStatic");
        PrivacyBaseProvider provider = getProvider();
        if (provider != null) {
            provider.gotoPrivacyPolicy(activity);
        }
    }

    @JavascriptInterface
    public static void gotoTermsServiceStatic(Activity activity) {
        AppLogger.debug("COM-PrivacyHelper", "method gotoTermsServiceStatic");
        PrivacyBaseProvider provider = getProvider();
        if (provider != null) {
            provider.gotoTermsService(activity);
        }
    }

    public static boolean isPrivacyDialogNeeded() {
        return true;
    }

    /**
     * Logs under the provider's method name isShowPrivacy and returns false when no provider is
     * registered.
     */
    public static boolean isPrivacyShown(Context context) {
        AppLogger.debug("COM-PrivacyHelper", "method isShowPrivacy");
        PrivacyBaseProvider provider = getProvider();
        if (provider != null) {
            return provider.isShowPrivacy(context);
        }
        return false;
    }
}

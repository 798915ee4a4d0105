/*
 * Static facade over the GDPRProvider registered in ServiceLocator, looked up again on every call
 * rather than cached. With no provider registered, each method falls back to a fixed answer. The
 * state is 0, EEA location and engagement are false, and personal ads, EEA data collection and UMP
 * use are true. The dialog methods complete the delegate at once, while init and listener
 * registration do nothing.
 */
package app.privacy;

import android.content.Context;

import com.common.route.privacy.GDPRProvider;
import com.common.route.privacy.NewGDPRDelegate;
import com.common.route.privacy.UmpResultListener;

import router.ServiceLocator;

public class GdprHelper {

    public static void initGdpr(Context context) {
        GDPRProvider provider = ServiceLocator.getInstance().getProvider(GDPRProvider.class);
        if (provider != null) {
            provider.init(context);
        }
    }

    public static int getGdprState(Context context) {
        GDPRProvider provider = ServiceLocator.getInstance().getProvider(GDPRProvider.class);
        if (provider != null) {
            return provider.getGDPRStateCode(context);
        }
        return 0;
    }

    /**
     * Without a provider the delegate still gets onComplete(-1, 1, "") at once, so a caller
     * waiting on it is released; a null delegate is skipped.
     */
    public static void showGdprInApp(Context context, int trigger, String iabAppId, NewGDPRDelegate gdprDelegate) {
        GDPRProvider provider = ServiceLocator.getInstance().getProvider(GDPRProvider.class);
        if (provider != null) {
            provider.showGDPRInApp(context, trigger, iabAppId, gdprDelegate);
        } else  if (gdprDelegate != null) {
            gdprDelegate.onComplete(-1, 1, "");
        }
    }

    /**
     * Same fallback as showGdprInApp when no provider is registered.
     */
    public static void showGdprInLauncher(Context context, NewGDPRDelegate gdprDelegate) {
        GDPRProvider provider = ServiceLocator.getInstance().getProvider(GDPRProvider.class);
        if (provider != null) {
            provider.showGDPRInLauncher(context, gdprDelegate);
        } else if (gdprDelegate != null) {
            gdprDelegate.onComplete(-1, 1, "");
        }
    }

    /**
     * False without a provider, so a missing provider reads as outside the EEA.
     */
    public static boolean isLocationInEeaOrUnknown() {
        GDPRProvider provider = ServiceLocator.getInstance().getProvider(GDPRProvider.class);
        if (provider != null) {
            return provider.locationInEeaOrUnknown();
        }
        return false;
    }

    public static boolean isGdprEngagementSatisfied() {
        GDPRProvider provider = ServiceLocator.getInstance().getProvider(GDPRProvider.class);
        if (provider != null) {
            return provider.isSatisfiedGDPREngagement();
        }
        return false;
    }

    /**
     * Defaults to true without a provider, as do canCollectDataInEea and isUsingUmp.
     */
    public static boolean isPersonalAdsAllowed(Context context) {
        GDPRProvider provider = ServiceLocator.getInstance().getProvider(GDPRProvider.class);
        if (provider != null) {
            return provider.isAllowShowPersonalAds(context);
        }
        return true;
    }

    /**
     * Without a provider the listener is dropped and never called.
     */
    public static void setUmpResultListener(UmpResultListener umpResultListener) {
        GDPRProvider provider = ServiceLocator.getInstance().getProvider(GDPRProvider.class);
        if (provider != null) {
            provider.setUmpResultListener(umpResultListener);
        }
    }

    public static boolean canCollectDataInEea(Context context) {
        GDPRProvider provider = ServiceLocator.getInstance().getProvider(GDPRProvider.class);
        if (provider != null) {
            return provider.canCollectDataInEEA(context);
        }
        return true;
    }

    public static boolean isUsingUmp() {
        GDPRProvider provider = ServiceLocator.getInstance().getProvider(GDPRProvider.class);
        if (provider != null) {
            return provider.isUseUmp();
        }
        return true;
    }
}

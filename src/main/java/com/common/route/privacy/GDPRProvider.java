/*
 * Declares the GDPR consent route: initialising, reading the consent state code, showing consent
 * from the launcher or in the app with a delegate told on completion, and checks on EEA location
 * and personal ads.
 */
package com.common.route.privacy;

import android.content.Context;

/** Route: GDPR consent (Google UMP). */
public interface GDPRProvider {
    void init(Context context);

    int getGDPRStateCode(Context context);

    void showGDPRInApp(Context context, int trigger, String iabAppId, NewGDPRDelegate delegate);

    void showGDPRInLauncher(Context context, NewGDPRDelegate delegate);

    boolean locationInEeaOrUnknown();

    boolean isSatisfiedGDPREngagement();

    boolean isAllowShowPersonalAds(Context context);

    void setUmpResultListener(UmpResultListener listener);

    boolean canCollectDataInEEA(Context context);

    boolean isUseUmp();
}

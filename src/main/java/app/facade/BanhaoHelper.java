/*
 * Thin static wrappers that look up the BanhaoProvider through ServiceLocator on every call and
 * delegate to it.
 */
package app.facade;

import android.app.Activity;
import android.content.Context;

import com.common.route.banhao.BanhaoProvider;

import router.ServiceLocator;

public class BanhaoHelper {
    public static void showBanhao(final Context context) {
        BanhaoProvider provider = ServiceLocator.getInstance().getProvider(BanhaoProvider.class);
        if (provider != null) {
            provider.showBanhao(context);
        }
    }

    public static String getBanhaoInGame(Activity activity) {
        BanhaoProvider provider = ServiceLocator.getInstance().getProvider(BanhaoProvider.class);
        if (provider != null) {
            return provider.getBanhaoInGame(activity);
        }
        // With no registered provider the result is "", not null.
        return "";
    }
}

/*
 * Passes a text check request with its type and scene straight to the SensitiveWordProvider from
 * ServiceLocator; results arrive through the ResultCallback.
 */
package app.facade;

import com.common.common.utils.ResultCallback;
import com.common.route.sensitiveword.SensitiveWordProvider;

import router.ServiceLocator;

public class SensitiveWordHelper {
    public static void checkThirdSensitive(int type, String checkInfo, final String scene, final ResultCallback<String> callback) {
        SensitiveWordProvider provider = ServiceLocator.getInstance().getProvider(SensitiveWordProvider.class);
        // With no provider the callback is never invoked, so a caller waiting on it gets no
        // answer.
        if (provider != null) {
            provider.checkThirdSensitiveInfo(type, checkInfo, scene, callback);
        }
    }
}

package com.common.route.sensitiveword;

import com.common.common.utils.ResultCallback;

/** Route: checks a chat text or image for sensitive words. */
public interface SensitiveWordProvider {
    void init();

    void checkThirdSensitiveInfo(int type, String checkInfo, String scene, ResultCallback<String> callback);
}

package com.common.route.privacy;

/** Told when a GDPR consent request ends. */
public interface NewGDPRDelegate {
    void onComplete(int requestType, int code, String msg);
}

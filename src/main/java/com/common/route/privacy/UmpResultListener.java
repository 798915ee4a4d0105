package com.common.route.privacy;

/** Listener set on the GDPR provider for its UMP results. */
public interface UmpResultListener {
}

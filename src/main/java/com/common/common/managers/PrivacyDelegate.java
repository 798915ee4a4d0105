package com.common.common.managers;

/** Told about the privacy dialog (no members are called). */
public interface PrivacyDelegate {
}

package com.common.common.store;

/** The app's legacy key-value store; PrefsStoreReader reads it. */
public class CMStore {
    static CMStoreCallback callback;

    public static void init(android.content.Context context, CMStoreCallback storeCallback) {
        callback = storeCallback;
        callback.log("COM-CMStore", "store ready");
    }
}

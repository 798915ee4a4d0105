package com.common.route.oss;

/** File upload to object storage (OSS). */
public interface OSSProvider {
    interface OnUploadListener {
        void onSuccess();

        void onFailed(Exception e);
    }
}

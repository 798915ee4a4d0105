package com.common.common.utils;

/** Receives one result. */
public interface ResultCallback<T> {
    void onResult(T result);
}

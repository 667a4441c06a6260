package com.zalrotia.sdk.async;

/**
 * Receives the result of work done asynchronously.
 */
public interface AsyncResultCallback<T> {
    void onResultReceived(T result);
}

package com.zallevo.mobile.concurrent;

/**
 * Receives the result of a promise.
 */
public interface AsyncCallback<T> {
    void onResult(AsyncResult<? extends T> result);
}

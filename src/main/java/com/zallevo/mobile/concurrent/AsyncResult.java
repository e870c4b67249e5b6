package com.zallevo.mobile.concurrent;

/**
 * The outcome of an asynchronous operation: a value or an exception.
 */
public interface AsyncResult<T> {
    /**
     * Returns the value, or throws an AsyncException wrapping the exception the operation failed
     * with.
     */
    T get() throws AsyncException;
}

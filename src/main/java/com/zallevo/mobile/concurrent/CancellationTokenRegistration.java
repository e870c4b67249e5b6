package com.zallevo.mobile.concurrent;

import java.io.Closeable;

/**
 * Returned by {@link CancellationToken#register}; closing it removes the callback.
 */
public interface CancellationTokenRegistration extends Closeable {
    @Override
    void close();
}

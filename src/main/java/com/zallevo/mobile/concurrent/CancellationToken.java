package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;

/**
 * Signals that an operation should be cancelled. Obtained from a {@link CancellationTokenSource}
 * or {@link CancellationTokens}.
 */
public interface CancellationToken {

    /**
     * Returns the cancellation message. Throws IllegalStateException before cancellation.
     */
    String getMessage();

    boolean isCancellationRequested();

    /**
     * Registers a callback run on cancellation, through the scheduler of the registering thread.
     * It runs at once if cancellation was already requested.
     */
    CancellationTokenRegistration register(Action<? extends RuntimeException> onCanceled);

    /**
     * Registers a callback run on cancellation; without captureScheduler it runs on the thread
     * requesting cancellation.
     */
    CancellationTokenRegistration register(Action<? extends RuntimeException> onCanceled, boolean captureScheduler);

    /**
     * @throws java.util.concurrent.CancellationException The operation was canceled.
     */
    void throwIfCancellationRequested();
}

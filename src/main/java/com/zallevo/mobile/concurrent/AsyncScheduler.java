package com.zallevo.mobile.concurrent;

/**
 * A serial executor bound to one thread.
 */
public interface AsyncScheduler {
    /**
     * Returns true when called on the scheduler's thread.
     */
    boolean isInCurrentContext();

    /**
     * Queues the runnable. Returns false when it was rejected.
     */
    boolean post(Runnable runnable);

    /**
     * Queues the runnable to run after the delay. Returns false when it was rejected.
     */
    boolean postDelayed(Runnable runnable, long delayMs);
}

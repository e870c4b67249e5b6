/*
 * Wraps a scheduler so that every runnable it runs is timed. Latency from post to start and
 * execution time are accumulated into two SimpleStatistics batches. Once a batch holds enough
 * runs, or enough time has passed since its first run, it is swapped out under a lock and logged
 * with the active percentage and the call rate. isInCurrentContext is delegated unchanged.
 */
package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.AsyncScheduler;

import net.dalsalix.mc.math.SimpleStatistics;
import net.dalsalix.mc.utils.Log;

public class AsyncSchedulerUtils {

    private static final String TAG = "AsyncSchedulerUtils";

    /**
     * Creates a wrapper around an {@link AsyncScheduler} that adds runtime performance logging.
     * @param scheduler
     *      The scheduler context to wrap.
     * @param schedulerName
     *      A human readable description.
     * @param numberOfRunnablesPerStatDump
     *      The minimum number of runnable executions to gather before logging statistics.
     * @param maximumTimeBetweenStatDumps
     *      The maximum time interval betweeen two statistic logging events.
     * @return
     *      The wrapping scheduler.
     */
    public static AsyncScheduler applyLogging(AsyncScheduler scheduler, String schedulerName, final int numberOfRunnablesPerStatDump, final int maximumTimeBetweenStatDumps) {
        return new AsyncScheduler() {
            // A null batch means the next finished runnable starts a new batch; tFirst holds the
            // start time of that batch's first runnable.
            private SimpleStatistics schedulerLatencyStatistics;
            private SimpleStatistics schedulerRunStatistics;
            private Object schedulerStatisticsSyncObj = new Object();
            private long tFirst = 0L;

            private void runRunnable(long tEnqueue, Runnable runnable) {

                long tStart = System.currentTimeMillis();
                long latency = tStart - tEnqueue;

                SimpleStatistics statsLatency = null;
                SimpleStatistics statsRun = null;
                long tInterval = 0L;
                float callsPerSec = Float.NaN;
                float activePercent = Float.NaN;
                try {
                    runnable.run();
                } finally {
                    long tFinished = System.currentTimeMillis();
                    long timeExecution = tFinished - tStart;
                    synchronized (schedulerStatisticsSyncObj) {
                        if (schedulerLatencyStatistics == null) {
                            schedulerLatencyStatistics = new SimpleStatistics();
                        }
                        if (schedulerRunStatistics == null) {
                            schedulerRunStatistics = new SimpleStatistics();
                            tFirst = tStart;
                        }
                        schedulerLatencyStatistics.add(latency);
                        schedulerRunStatistics.add(timeExecution);
                        tInterval = tFinished - tFirst;
                        // With 100 runs and 5000 ms as limits, a batch is logged at its 100th run,
                        // or at the first run that finishes at least 5000 ms after the batch's
                        // first start.
                        if (schedulerRunStatistics.getN() >= numberOfRunnablesPerStatDump || tInterval >= maximumTimeBetweenStatDumps
                            ) {
                            // Transfer statistics and clear.
                            statsLatency = schedulerLatencyStatistics;
                            statsRun = schedulerRunStatistics;
                            // Nulling the fields under the lock hands the full batch to this
                            // thread alone, so logging happens outside the lock.
                            schedulerLatencyStatistics = null;
                            schedulerRunStatistics = null;
                        }
                    }

                    if (statsRun != null) {
                        // An interval of zero happens when all of a batch's runs start and finish
                        // in the same millisecond; NaN avoids dividing by zero.
                        if (tInterval == 0) {
                            activePercent = Float.NaN;
                        } else {
                            // Example: 40 runs totalling 250 ms over a 1000 ms interval give 25%
                            // active and 40 calls/sec.
                            activePercent = (statsRun.getSum() * 100) / tInterval;
                        }

                        if (tInterval == 0) {
                            callsPerSec = Float.NaN;
                        } else {
                            callsPerSec = (statsRun.getN() * 1000.0f) / tInterval;
                        }

                        Log.d(TAG, "scheduler stats " + schedulerName + ", thread " + Thread.currentThread().getName() +
                            "\n    latency        [ms] {" + statsLatency + "}" +
                            "\n    execution time [ms] {" + statsRun + "}" +
                            "\n    " + activePercent + "% active, " + callsPerSec + " calls/sec, "
                        );
                    }
                }
            }

            @Override
            public boolean isInCurrentContext() {
                return scheduler.isInCurrentContext();
            }

            @Override
            public boolean post(final Runnable runnable) {
                // The timestamp is taken before handing off, so the latency includes the time the
                // runnable waits in the wrapped scheduler.
                final long tStart = System.currentTimeMillis();
                return scheduler.post(() -> {
                    runRunnable(tStart, runnable);
                });
            }

            @Override
            public boolean postDelayed(final Runnable runnable, long delayMs) {
                return scheduler.postDelayed(() -> {
                    // The timestamp is taken only when the delayed wrapper runs, so the latency
                    // recorded for delayed posts is near zero, not the delay.
                    runRunnable(System.currentTimeMillis(), runnable);
                }, delayMs);
            }
        };
    }

}

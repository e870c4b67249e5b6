package net.dalsalix.mc.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.zallevo.mobile.concurrent.AsyncScheduler;

/**
 * The schedulers of the SDK: each thread with an Android {@link Looper} schedules through it. The
 * UI scheduler is the main Looper's.
 */
public final class AsyncSchedulers {

    private static final ThreadLocal<LooperScheduler> currentScheduler = new ThreadLocal<>();

    private static volatile LooperScheduler uiScheduler;

    private AsyncSchedulers() {
    }

    /**
     * Returns the scheduler of the calling thread, or null on a thread without a Looper.
     */
    public static AsyncScheduler current() {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            return null;
        }
        LooperScheduler scheduler = currentScheduler.get();
        if (scheduler == null || scheduler.looper != looper) {
            scheduler = new LooperScheduler(looper);
            currentScheduler.set(scheduler);
        }
        return scheduler;
    }

    /**
     * Returns the UI scheduler (the main Looper's), from any thread.
     */
    static AsyncScheduler ui() {
        Looper looper = Looper.getMainLooper();
        LooperScheduler scheduler = uiScheduler;
        if (scheduler == null || scheduler.looper != looper) {
            uiScheduler = scheduler = new LooperScheduler(looper);
        }
        return scheduler;
    }

    private static final class LooperScheduler implements AsyncScheduler {
        private final Looper looper;
        private final Handler handler;

        private LooperScheduler(Looper looper) {
            this.looper = looper;
            this.handler = new Handler(looper);
        }

        @Override
        public boolean isInCurrentContext() {
            return looper.isCurrentThread();
        }

        @Override
        public boolean post(Runnable runnable) {
            return handler.post(runnable);
        }

        @Override
        public boolean postDelayed(Runnable runnable, long delayMs) {
            return handler.postDelayed(runnable, delayMs);
        }
    }
}

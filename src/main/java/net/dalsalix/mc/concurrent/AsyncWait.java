package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func;

import java.util.concurrent.CountDownLatch;

import net.dalsalix.mc.utils.Holder;

/**
 * Blocking waits for asynchronous operations, for callers on threads other than the scheduler's.
 */
public class AsyncWait {

    private AsyncWait() {
    }

    /**
     * Runs op on the scheduler and blocks the calling thread until its promise completes.
     *
     * @throws AsyncException The operation failed, or the wait was interrupted.
     * @throws IllegalStateException Called on the scheduler's own thread, which would never be
     *                               released.
     */
    public static <T> T waitForAsyncOp(AsyncScheduler scheduler, Func<Promise<T>, RuntimeException> op) throws AsyncException {
        if (scheduler.isInCurrentContext()) {
            throw new IllegalStateException("waitForAsyncOp must not be called on the scheduler's thread");
        }

        final CountDownLatch done = new CountDownLatch(1);
        final Holder<AsyncResult<? extends T>> result = new Holder<>();
        Async.switchToScheduler(scheduler, scheduler, op).register(r -> {
            result.value = r;
            done.countDown();
        });

        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Async.<T>AsyncResultFromException(e).get();
        }
        return result.value.get();
    }
}

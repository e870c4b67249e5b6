package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func1;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dalsalix.mc.utils.Holder;

/**
 * Bridges a promise-based task to a blocking java.util.concurrent.Future for callers on a non-UI
 * thread.
 */
public class AsyncFuture {

    /**
     * Starts the specified asynchronous computation and returns a future that can be used to wait
     * for its completion on the current (sync) thread,
     *
     * @param ui
     *      The UI scheduler context to run the async task on.
     * @param asyncTask
     *      The async computation to run.
     * @param <T>
     *      The type of the return value of the async task.
     * @return
     *      The future to use to wait for completion of the async task.
     */
    public static <T> Future<T> runAsFuture(AsyncScheduler ui, Func1<CancellationToken, Promise<T>, RuntimeException> asyncTask) {

        final CountDownLatch syncObject = new CountDownLatch(1);
        final Holder<AsyncResult<? extends T>> result = new Holder<>();
        final CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();

        Future<T> future = new Future<T>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // Always returns true. With mayInterruptIfRunning set, blocked get calls are
                // released at once, and they then throw InterruptedException because the token is
                // cancelled.
                cancellationTokenSource.requestCancellation();
                if (mayInterruptIfRunning) {
                    syncObject.countDown();
                }
                return true;
            }

            @Override
            public boolean isCancelled() {
                return cancellationTokenSource.getToken().isCancellationRequested();
            }

            @Override
            public boolean isDone() {
                // Reflects only whether the task produced a result; cancellation alone does not
                // make it true.
                return result.value != null;
            }

            @Override
            public T get() throws ExecutionException, InterruptedException {
                try {
                    // A null unit means await without a limit, so this path never times out.
                    return get(-1, null);
                } catch (TimeoutException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public T get(long timeout, TimeUnit timeUnit) throws ExecutionException, InterruptedException, TimeoutException {
                if (timeUnit != null) {
                    if (!syncObject.await(timeout, timeUnit)) {
                        throw new TimeoutException();
                    }
                } else {
                    syncObject.await();
                }
                // Cancellation is checked before the result, so a cancelled future throws
                // InterruptedException even when the task has finished.
                if (isCancelled()) {
                    throw new InterruptedException();
                }
                try {
                    return result.value.get();
                } catch (AsyncException e) {
                    throw new ExecutionException(e);
                }

            }
        };
        // The task is started on the ui scheduler and receives the token that cancel() fires.
        Promise<T> p = Async.switchToScheduler(ui, ui, () -> asyncTask.invoke(cancellationTokenSource.getToken()));

        // The result is stored before countDown, so a thread woken by the latch sees it.
        p.register(r -> {
            if (result.value != null) {
                throw new IllegalStateException();
            }
            result.value = r;
            syncObject.countDown();
        });


        return future;
    }

}

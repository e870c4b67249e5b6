package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.concurrent.AsyncStackTrace;

/**
 * Static helpers to start, combine and loop promise chains. Unless a scheduler is passed, the
 * promises created here use the scheduler of the calling thread ({@link AsyncSchedulers#current()}).
 */
public final class Async {

    /**
     * Set on a thread while it runs a chain started by firstWithAsyncStackTraceEnabled(false);
     * the task state carries it on to every continuation of that chain.
     */
    private static final ThreadLocal<Boolean> stackTraceDisabled = new ThreadLocal<>();

    /**
     * Runs the blocking work of executeAsync.
     */
    private static final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "AsyncWorker");
        thread.setDaemon(true);
        return thread;
    });

    private Async() {
    }

    /**
     * The caller's task state (its async stack trace), captured to be continued later.
     */
    public static class AsyncTaskState {
        private final AsyncStackTrace asyncStackTrace;
        private final boolean stackTraceEnabled;

        private AsyncTaskState(AsyncStackTrace asyncStackTrace, boolean stackTraceEnabled) {
            this.asyncStackTrace = asyncStackTrace;
            this.stackTraceEnabled = stackTraceEnabled;
        }

        /**
         * Null unless async stack traces are enabled.
         */
        public AsyncStackTrace getAsyncStackTrace() {
            return asyncStackTrace;
        }
    }

    /**
     * The task state of a thread before an override; handed back to restoreTaskState.
     */
    public static class AsyncTaskStateBackup {
        private final AsyncStackTrace.AsyncStackTraceFrame frame;
        private final boolean stackTraceEnabled;

        private AsyncTaskStateBackup(AsyncStackTrace.AsyncStackTraceFrame frame, boolean stackTraceEnabled) {
            this.frame = frame;
            this.stackTraceEnabled = stackTraceEnabled;
        }
    }

    private static boolean isStackTraceEnabled() {
        return stackTraceDisabled.get() == null;
    }

    private static void setStackTraceEnabled(boolean enabled) {
        if (enabled) {
            stackTraceDisabled.remove();
        } else {
            stackTraceDisabled.set(Boolean.TRUE);
        }
    }

    public static AsyncTaskState captureTaskState(int ignoreFrames) {
        boolean enabled = isStackTraceEnabled();
        return new AsyncTaskState(enabled ? AsyncStackTrace.capture(ignoreFrames + 1) : null, enabled);
    }

    public static AsyncTaskStateBackup overrideTaskState(AsyncTaskState state) {
        AsyncTaskStateBackup backup = new AsyncTaskStateBackup(
            AsyncStackTrace.overrideAsyncStack(state.asyncStackTrace), isStackTraceEnabled());
        setStackTraceEnabled(state.stackTraceEnabled);
        return backup;
    }

    public static void restoreTaskState(AsyncTaskStateBackup backup) {
        setStackTraceEnabled(backup.stackTraceEnabled);
        AsyncStackTrace.restore(backup.frame);
    }

    public static <T> AsyncResult<T> AsyncResultFromResult(T result) {
        return () -> result;
    }

    /**
     * An AsyncException is kept as it is, so its source exception is never wrapped twice.
     */
    public static <T> AsyncResult<T> AsyncResultFromException(Exception exception) {
        final AsyncException asyncException = exception instanceof AsyncException
            ? (AsyncException) exception
            : new AsyncException(exception, isStackTraceEnabled() ? AsyncStackTrace.capture(1) : null);
        return () -> {
            throw asyncException;
        };
    }

    public static <T> Promise<T> PromiseFromResult(T result) {
        PromiseSource<T> promiseSource = new PromiseSource<>();
        promiseSource.setResult(result);
        return promiseSource.getPromise();
    }

    public static <T> Promise<T> PromiseFromException(Exception exception) {
        PromiseSource<T> promiseSource = new PromiseSource<>();
        promiseSource.setException(exception);
        return promiseSource.getPromise();
    }

    public static <T> Promise<T> PromiseFromAsyncResult(AsyncResult<? extends T> asyncResult) {
        PromiseSource<T> promiseSource = new PromiseSource<>();
        promiseSource.setAsyncResult(asyncResult);
        return promiseSource.getPromise();
    }

    /**
     * Returns a completed promise to start a chain with.
     */
    public static Promise<Void> first() {
        return PromiseFromResult(null);
    }

    /**
     * Runs the function now; its value or exception becomes the promise's result.
     */
    public static <T> Promise<T> first(Func<T, ? extends Exception> func) {
        try {
            return PromiseFromResult(func.invoke());
        } catch (Exception e) {
            return PromiseFromException(e);
        }
    }

    /**
     * Runs the action now; an exception it throws becomes the promise's failure.
     */
    public static Promise<Void> first(Action<? extends Exception> action) {
        try {
            action.invoke();
            return first();
        } catch (Exception e) {
            return PromiseFromException(e);
        }
    }

    /**
     * Runs the function now and returns its promise; an exception it throws becomes a failed
     * promise.
     */
    public static <T> Promise<T> firstAsync(Func<Promise<T>, ? extends Exception> func) {
        try {
            return func.invoke();
        } catch (Exception e) {
            return PromiseFromException(e);
        }
    }

    /**
     * Starts a chain whose continuations capture async stack traces only if enabled (long loops
     * pass false, so their traces do not grow with every round).
     */
    public static Promise<Void> firstWithAsyncStackTraceEnabled(boolean enabled) {
        boolean previous = isStackTraceEnabled();
        setStackTraceEnabled(enabled);
        try {
            return first();
        } finally {
            setStackTraceEnabled(previous);
        }
    }

    /**
     * Runs the function now with a token that is cancelled after timeoutMs (never for null), or
     * when cancellationToken (may be null) is.
     */
    public static <T> Promise<T> firstAsyncWithTimeout(Integer timeoutMs, CancellationToken cancellationToken,
                                                       Func1<CancellationToken, Promise<T>, ? extends Exception> func) {
        CancellationToken token = cancellationToken != null ? cancellationToken : CancellationTokens.None;
        if (timeoutMs != null) {
            token = CancellationTokens.withTimeout(token, timeoutMs);
        }
        final CancellationToken finalToken = token;
        return firstAsync(() -> func.invoke(finalToken));
    }

    /**
     * Runs blocking work on a worker thread; the promise completes on the caller's scheduler.
     */
    public static <T> Promise<T> executeAsync(Func<T, ? extends Exception> func) {
        PromiseSource<T> promiseSource = new PromiseSource<>();
        workers.execute(() -> {
            T result;
            try {
                result = func.invoke();
            } catch (Exception e) {
                promiseSource.setException(e);
                return;
            }
            promiseSource.setResult(result);
        });
        return promiseSource.getPromise();
    }

    /**
     * Runs the function on runOn; the promise completes on the caller's scheduler.
     */
    public static <T> Promise<T> switchToScheduler(AsyncScheduler runOn, Func<Promise<T>, ? extends Exception> func) {
        return switchToScheduler(runOn, AsyncSchedulers.current(), func);
    }

    /**
     * Runs the function on runOn; the promise completes on resultOn. May be called from a thread
     * without a scheduler.
     */
    public static <T> Promise<T> switchToScheduler(AsyncScheduler runOn, AsyncScheduler resultOn,
                                                   Func<Promise<T>, ? extends Exception> func) {
        PromiseSource<T> promiseSource = new PromiseSource<>(resultOn);
        boolean posted = runOn.post(() -> {
            Promise<T> promise;
            try {
                promise = func.invoke();
            } catch (Exception e) {
                promiseSource.setException(e);
                return;
            }
            promise.register(r -> promiseSource.setAsyncResult(r));
        });
        if (!posted) {
            promiseSource.setException(new RejectedExecutionException());
        }
        return promiseSource.getPromise();
    }

    public static Promise<Void> delayAsync(long delayMs) {
        return delayAsync(delayMs, CancellationTokens.None);
    }

    /**
     * Completes after delayMs on the caller's scheduler, or fails with a CancellationException
     * as soon as the token is cancelled.
     */
    public static Promise<Void> delayAsync(long delayMs, CancellationToken cancellationToken) {
        PromiseSource<Void> promiseSource = new PromiseSource<>();
        if (!AsyncSchedulers.current().postDelayed(() -> promiseSource.trySetResult(null), delayMs)) {
            promiseSource.setException(new RejectedExecutionException());
        }
        return promiseSource.getPromise().cancelable(cancellationToken, true);
    }

    /**
     * Runs the body again each time its promise yields Continue, until it yields Break. A failure
     * of the body ends the loop with that failure.
     */
    public static Promise<Void> loopAsync(Func<Promise<LoopResult>, ? extends Exception> body) {
        PromiseSource<Void> promiseSource = new PromiseSource<>();
        loopStep(body, promiseSource);
        return promiseSource.getPromise();
    }

    private static void loopStep(Func<Promise<LoopResult>, ? extends Exception> body, PromiseSource<Void> promiseSource) {
        Promise<LoopResult> step;
        try {
            step = body.invoke();
        } catch (Exception e) {
            promiseSource.setException(e);
            return;
        }
        // The next round starts from the scheduler callback, so the stack does not grow.
        step.register(r -> {
            LoopResult loopResult;
            try {
                loopResult = r.get();
            } catch (AsyncException e) {
                promiseSource.setException(e);
                return;
            }
            if (loopResult == LoopResult.Break) {
                promiseSource.setResult(null);
            } else {
                loopStep(body, promiseSource);
            }
        });
    }

    /**
     * Runs the body for one item after the other, until the items end or the body yields Break.
     */
    public static <T> Promise<Void> foreachAsync(Iterable<T> items, Func1<? super T, Promise<LoopResult>, ? extends Exception> body) {
        Iterator<T> iterator = items.iterator();
        return loopAsync(() -> iterator.hasNext()
            ? body.invoke(iterator.next())
            : PromiseFromResult(LoopResult.Break));
    }

    /**
     * Completes when all promises have completed: with their values in argument order, or with
     * the failure of the first failed promise in argument order.
     */
    @SuppressWarnings("unchecked")
    public static Promise<List<Object>> whenAll(Promise<?>... promises) {
        List<Promise<Object>> list = new ArrayList<>(promises.length);
        for (Promise<?> promise : promises) {
            list.add((Promise<Object>) promise);
        }
        return whenAllWithAsyncResults(list).continueOnUi(results -> {
            List<Object> values = new ArrayList<>(results.size());
            for (AsyncResult<Object> result : results) {
                values.add(result.get());
            }
            return values;
        });
    }

    /**
     * Completes when all promises have completed, with their results in list order. Never fails.
     */
    @SuppressWarnings("unchecked")
    public static <T> Promise<List<AsyncResult<T>>> whenAllWithAsyncResults(List<Promise<T>> promises) {
        PromiseSource<List<AsyncResult<T>>> promiseSource = new PromiseSource<>();
        List<AsyncResult<T>> results = new ArrayList<>(Collections.nCopies(promises.size(), null));
        if (promises.isEmpty()) {
            promiseSource.setResult(results);
            return promiseSource.getPromise();
        }
        AtomicInteger pending = new AtomicInteger(promises.size());
        for (int i = 0; i < promises.size(); i++) {
            final int index = i;
            promises.get(i).register(r -> {
                synchronized (results) {
                    // AsyncResult is read-only, so one of a subtype serves as one of T.
                    results.set(index, (AsyncResult<T>) r);
                }
                if (pending.decrementAndGet() == 0) {
                    synchronized (results) {
                        promiseSource.setResult(results);
                    }
                }
            });
        }
        return promiseSource.getPromise();
    }
}

package com.zallevo.mobile.concurrent;

import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.concurrent.AbstractPromise;
import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.concurrent.AsyncStackTrace;

/**
 * Producer side of a Promise. The result can be set only once: set* methods throw
 * IllegalStateException on a second attempt, and trySet* methods return false.
 */
public class PromiseSource<T> {
    private final PromiseSourcePromise<T> promise;

    public PromiseSource() {
        // Uses the current scheduler. The promise constructor throws if that scheduler is null.
        this(AsyncSchedulers.current());
    }

    public PromiseSource(AsyncScheduler scheduler) {
        promise = new PromiseSourcePromise<T>(scheduler);
    }

    public AsyncStackTrace getCallerStackTrace() {
        return promise.asyncTaskStateToContinue.getAsyncStackTrace();
    }

    public Promise<T> getPromise() {
        return promise;
    }

    public AsyncResult<? extends T> getResult() {
        return promise.result;
    }

    public boolean isCompleted() {
        // True once a value or an exception has been stored.
        return promise.result != null;
    }

    private boolean setAsyncResult(AsyncResult<? extends T> asyncResult, boolean throwIfCompleted) {
        if (!promise.trySetAsyncResult(asyncResult)) {
            if (throwIfCompleted) {
                throw new IllegalStateException();
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private boolean setException(Exception exception, boolean throwIfCompleted) {
        AsyncResult<? extends T> asyncResult;

        // When converting an exception to an AsyncResult, we must make sure that we
        // capture the stack trace with the caller's task state. Otherwise, the resulting
        // AsyncResults stack trace would be unusable.
        Async.AsyncTaskStateBackup backup = Async.overrideTaskState(promise.asyncTaskStateToContinue);
        try {
            asyncResult = Async.AsyncResultFromException(exception);
        } finally {
            Async.restoreTaskState(backup);
        }

        return setAsyncResult(asyncResult, throwIfCompleted);
    }

    public void setAsyncResult(AsyncResult<? extends T> asyncResult) {
        setAsyncResult(asyncResult, true);
    }

    public void setException(Exception exception) {
        setException(exception, true);
    }

    public void setResult(T result) {
        setResult(result, true);
    }

    private boolean setResult(T result, boolean throwIfCompleted) {
        return setAsyncResult(Async.AsyncResultFromResult(result), throwIfCompleted);
    }

    public boolean trySetAsyncResult(AsyncResult<? extends T> asyncResult) {
        // The result is stored as given. No task state is captured here, unlike in setException.
        return promise.trySetAsyncResult(asyncResult);
    }

    public boolean trySetException(Exception exception) {
        return setException(exception, false);
    }

    public boolean trySetResult(T result) {
        return setResult(result, false);
    }

    /**
     * Callbacks always run through scheduler.post, never inline on the thread that registers them
     * or sets the result.
     */
    private static class PromiseSourcePromise<T> extends AbstractPromise<T> {

        private final Object syncObj = new Object();
        /**
         * The first registered callback, or null if no callback has been registered. To reduce memory utilization,
         * callers store the first registered callback directly in this field, and use {@link #moreCallbacks} to store
         * any further registered callbacks.
         * <p>
         * Both {@link #firstCallback} and {@link #moreCallbacks} must be accessed while holding the synchronization
         * lock.
         */
        private AsyncCallback<? super T> firstCallback = null;
        /**
         * Callbacks to call when the asynchronous operation has completed, provided the operation didn't
         * complete yet at the time when the callback is registered.
         */
        private List<AsyncCallback<? super T>> moreCallbacks;
        /**
         * The task state from the caller which we need to continue. This is required in order to properly create async
         * stack traces.
         */
        private final Async.AsyncTaskState asyncTaskStateToContinue;
        /**
         * The contained Result. Any call to {@link #registerContinuation ( AsyncCallback )} that happens after
         * <c>result</c> has been set will be called immediately.
         */
        private volatile AsyncResult<? extends T> result = null;
        /**
         * The scheduler to be used for dispatching callbacks.
         */
        private final AsyncScheduler scheduler;

        public PromiseSourcePromise(AsyncScheduler scheduler) {
            // Captured at construction, so callbacks and converted exceptions continue from the
            // creator's task state.
            asyncTaskStateToContinue = Async.captureTaskState(1);

            if (scheduler == null) {
                throw new RuntimeException("No scheduler provided. Are you calling from the right thread?");
            }

            this.scheduler = scheduler;
        }

        @Override
        public AsyncResult<? extends T> getResult() {
            return result;
        }

        public void register(AsyncCallback<? super T> callback) {
            registerContinuation(callback);
        }

        private void registerContinuation(AsyncCallback<? super T> callback) {
            // The callback is scheduled after the lock is released, so scheduler.post is never
            // called while syncObj is held.
            boolean scheduleNow = false;
            synchronized (syncObj) {
                if (result != null) {
                    scheduleNow = true;
                } else {
                    if (firstCallback == null) {
                        firstCallback = callback;
                    } else {
                        if (moreCallbacks == null) {
                            moreCallbacks = new ArrayList<AsyncCallback<? super T>>();
                        }
                        moreCallbacks.add(callback);
                    }
                }
            }

            if (scheduleNow) {
                scheduleCallback(callback);
            }
        }

        private void scheduleCallback(AsyncCallback<? super T> callback) {
            scheduler.post(() -> {
                // Override the task state while calling the callback so that it can continue
                // from where the client has awaited the asynchronous operation.
                Async.AsyncTaskStateBackup backup = Async.overrideTaskState(asyncTaskStateToContinue);
                try {
                    // Always non-null here, because callbacks are scheduled only after result is
                    // set and result is never reset.
                    callback.onResult(result);
                } finally {
                    Async.restoreTaskState(backup);
                }
            });
        }

        private boolean trySetAsyncResult(AsyncResult<? extends T> asyncResult) {
            if (asyncResult == null) {
                // Null is rejected because a null result is what marks the promise as not
                // completed.
                throw new IllegalArgumentException();
            }

            synchronized (syncObj) {
                if (result != null) {
                    // Don't call any callback when the result has already been set.
                    return false;
                }

                // From here on, registerContinuation schedules directly and no longer adds to
                // firstCallback or moreCallbacks. That lets both fields be drained outside the
                // lock.
                result = asyncResult;
            }

            AsyncCallback<? super T> localFirstCallback = firstCallback;
            if (localFirstCallback != null) {
                // Schedule the first callback that has been registered.
                scheduleCallback(localFirstCallback);
                // Cleared so the completed promise no longer references the callback.
                firstCallback = null;
            }

            List<AsyncCallback<? super T>> localMoreCallbacks = moreCallbacks;
            if (localMoreCallbacks != null) {
                // Schedule any further callbacks that have been registered.
                for (AsyncCallback<? super T> callback : localMoreCallbacks) {
                    scheduleCallback(callback);
                }
                moreCallbacks = null;
            }

            return true;
        }
    }
}

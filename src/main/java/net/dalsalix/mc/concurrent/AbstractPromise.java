package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenRegistration;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;

import java.util.concurrent.CancellationException;

/**
 * Base class that offers syntactic sugar functions on an implementation of a promise.
 * Requires a subclass to implement the {@link #register(Action1)} method.
 * @param <T> The type of the value the promise will deliver, or {@link Void} for a promise that does not produce a value.
 */
public abstract class AbstractPromise<T> implements Promise<T> {

    /**
     * Hooks the cancellation token to the promise. Nothing is registered for a null token, for
     * CancellationTokens.None, or when the promise already has a result; the promise is then
     * returned as it is. Otherwise the returned promise completes only after the token
     * registration has been closed.
     */
    private static <T> Promise<T> attachCancelFunc(Promise<T> promise, CancellationToken cancellationToken, Action1<Promise<T>, ? extends RuntimeException> cancel) {
        Promise<T> result = promise;
        if (cancellationToken != null && cancellationToken != CancellationTokens.None && promise.getResult() == null) {
            // register as callback only if the promise is not completed
            CancellationTokenRegistration cancellationTokenRegistration = cancellationToken.register(() -> {
                if (cancel != null) {
                    cancel.invoke(promise);
                }
            });

            // remove the cancellation token registration once the promise is completed
            // finallyOnUi registers on the promise straight away, so the registration is closed
            // once the promise completes, whether or not anyone observes the returned promise.
            result = promise.finallyOnUi(() -> cancellationTokenRegistration.close());
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public <TConvert> Promise<TConvert> asConst(final TConvert value) {
        // A failure of this promise passes through unchanged because continueOnUi reads the result
        // first; only a successful value is replaced.
        return continueOnUi((T t) -> value);
    }

    /**
     * {@inheritDoc}
     */
    public Promise<Void> asVoid() {
        // A failure of this promise passes through; only a successful value becomes null.
        return continueOnUi((T t) -> null);
    }

    /**
     * {@inheritDoc}
     */
    public Promise<T> cancelable(CancellationToken cancellationToken, boolean propagate) {

        // With propagate, the returned promise fails with CancellationException as soon as the
        // token fires, without waiting for this promise. The later result of this promise then
        // hits trySetAsyncResult and is ignored.
        if (propagate) {
            PromiseSource<T> promiseSource = new PromiseSource<>();
            final Promise<T> s = attachCancelFunc(this, cancellationToken, (Promise<T> p) -> {
                promiseSource.trySetException(new CancellationException(cancellationToken.getMessage()));
            });
            // Registering on s rather than this means the source is completed only after the token
            // registration has been closed.
            s.register(r -> promiseSource.trySetAsyncResult(r));
            return promiseSource.getPromise();
        } else {
            // Without propagate, cancellation is checked only once this promise has completed, and
            // it then replaces even a successful value.
            return continueOnUiWithAsyncResult(r -> {
                // Reading the result first lets a failure of this promise win over a pending
                // cancellation.
                T result = r.get();
                cancellationToken.throwIfCancellationRequested();
                return result;
            });
        }
    }

    /**
     * {@inheritDoc}
     * Please remember to return a new completed promise (e.g. using {@link Async#PromiseFromResult(Object)}).:<br/>
     * <pre><code>
     * return Async.PromiseFromResult(...);
     * </code></pre>
     * The usage of the static helper class {@link Async} avoids confusion between this method and {@link #catchOnUi(Func1)}.
     */
    public Promise<T> catchAsyncOnUi(final Func1<AsyncException, Promise<T>, RuntimeException> handler) {
        // Only an AsyncException from the original result reaches the handler. If the handler
        // itself throws, the enclosing continuation turns that into the failure of the returned
        // promise.
        return continueAsyncOnUiWithAsyncResult(r -> {
            try {
                // return Promise to value result
                return Async.PromiseFromResult(r.get());
            } catch (AsyncException e) {
                // return promise from handler
                return handler.invoke(e);
            }
        });
    }

    /**
     * Handles any exception and returns the correct result.
     * Example:
     * <pre><code>
     *  rootPromise
     *      .continueOnUi((result) -> {...})
     *      .catchOnUi((e) -> {...})                    // catching the exceptions for all of the steps above.
     *      .continueOnUi((result) -> {...})
     *      .catchOnUi((e) -> ...);                     // Handler for all of the steps above.
     * </code></pre>
     *
     * If handler itself throws an exception, that will be returned as the new result.
     * @param exceptionHandlerOnUi Handler that is called with the exception of this promise.
     * @return A value if the promise was successful and the value of handler was returned if the promise failed.
     */
    public Promise<T> catchOnUi(final Func1<AsyncException, T, ? extends Exception> exceptionHandlerOnUi) {
        // The handler runs inside the catch so that its exception becomes a failed promise instead
        // of escaping the callback.
        return catchAsyncOnUi(e-> {
            try {
                T value = exceptionHandlerOnUi.invoke(e);
                return Async.PromiseFromResult(value);
            } catch (Exception handlerException) {
                return Async.PromiseFromException(handlerException);
            }
        });
    }

    /**
     * Ends a chain whose result nobody reads. A failure is rethrown as RuntimeException inside the
     * callback instead of being dropped.
     */
    public void conclude() {
        register(result -> {
            try {
                result.get();
            } catch (AsyncException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Applies the specified method to the value of the promise as soon as it is available, unless an exception been produced.
     * @param asyncContinuation The action to perform on the result of this promise.
     * @param <TNext> The type of the next promise.
     * @return A promise returning the return value of the action performed.
     */

    public <TNext> Promise<TNext> continueAsyncOnUi(final Func1<? super T, Promise<TNext>, ? extends Exception> asyncContinuation) {
        // If this promise failed, the continuation is skipped and the exception is forwarded. An
        // exception thrown by the continuation becomes the result.
        return continueAsyncOnUiWithAsyncResult(r -> {
            T value;
            try {
                value = r.get();
            } catch (Exception e) {
                return Async.PromiseFromException(e);
            }
            try {
                return asyncContinuation.invoke(value);
            } catch (Exception e) {
                return Async.PromiseFromException(e);
            }
        });
    }

    /**
     * Applies the provided function to the value or exception of this promise as soon as it is available.
     * @param continuation The action - to be executed regardless of an exception has been produced.
     * @param <TNext> The type of the next promise.
     * @return A promise returning the return value of the action performed.
     */
    public <TNext> Promise<TNext> continueAsyncOnUiWithAsyncResult(final Func1<AsyncResult<? extends T>, Promise<TNext>, ? extends Exception> continuation) {
        // Core combinator that the other continuations build on. The result source is set exactly
        // once: from the continuation's exception, or from the promise the continuation returned.
        PromiseSource<TNext> tNextPromiseSource = new PromiseSource<>();
        final Promise<TNext> resultPromise = tNextPromiseSource.getPromise();
        register(r -> {
            Promise<TNext> continuationPromise;
            try {
                continuationPromise = continuation.invoke(r);
            } catch (Exception e) {
                // attach exception to tNextPromiseSource
                tNextPromiseSource.setException(e);
                // Returning here keeps the source from being set a second time below.
                return;
            }
            // The result completes only when the inner promise does, which flattens
            // Promise<Promise<T>> into Promise<T>.
            continuationPromise.register(innerResult -> tNextPromiseSource.setAsyncResult(innerResult));
        });
        return resultPromise;
    }

    /**
     * {@inheritDoc}
     * The function will be executed on the synchronization context's UI thread.
     */
    public <TNext> Promise<TNext> continueOnUi(final Func1<? super T, TNext, ? extends Exception> continuation) {
        // For a failed promise, r.get() throws before the continuation runs, and the wrapper below
        // converts that into a failed promise.
        return continueOnUiWithAsyncResult(r -> continuation.invoke(r.get()));
    }

    /**
     * Applies the provided function to the value or exception of this promise as soon as it is available.
     * @param continuation The action to be executed regardless of an exception has been produced.
     * @param <TNext> The type of the next promise.
     * @return A promise returning the return value of the action performed.
     */
    public <TNext> Promise<TNext> continueOnUiWithAsyncResult(final Func1<AsyncResult<? extends T>, TNext, ? extends Exception> continuation)
    {
        // Wraps the synchronous result, or its exception, in an already completed promise.
        return continueAsyncOnUiWithAsyncResult(r -> {
            TNext value;
            try {
                value = continuation.invoke(r);
            } catch (Exception e) {
                return Async.PromiseFromException(e);
            }
            return Async.PromiseFromResult(value);
        });
    }

    /**
     * Executes the specified method when this promise finishes.
     * @param doFinally the function to perform
     * @return A promise yielding the value or exception of this promise as soon as the asynchronous
     * operation {@code doFinally} completed.
     */
    public Promise<T> finallyAsyncOnUi(final Func<Promise<Void>, ? extends Exception> doFinally) {
        // doFinally runs on success and on failure, and the original result r is replayed after
        // its promise completes. If doFinally throws, or its promise fails, that exception
        // replaces the original result.
        return continueAsyncOnUiWithAsyncResult(r -> {
            // evaluate whatever we need to execute, then return the previous AsyncResult
            // any exception thrown by doFinally will be propagated as the new AsyncResult

            Promise<Void> promise = doFinally.invoke();

            return promise.continueAsyncOnUi(__ -> Async.PromiseFromAsyncResult(r)); // TODO: should we catch any exceptions here?
        });
    }

    /**
     * Executes the specified method when this promise finishes.
     * <pre><code>
     * dataSource.anyMethod()
     *  .continueOnUi(someHandler)
     *  .finallyOnUi(this::onFinished);
     * </code></pre>
     * @param doFinallyOnUi The method to execute once the promise is finished.
     * @return Returns the promise of this operation
     */
    public Promise<T> finallyOnUi(Action<? extends Exception> doFinallyOnUi) {
        final PromiseSource<T> resultSource = new PromiseSource<>();
        // The action runs synchronously in the callback. If it throws, that exception replaces the
        // original result, even a successful one.
        register(r -> {
            // evaluate whatever we need to execute, then return the previous AsyncResult
            // any exception thrown will be propagated as the new AsyncResult
            try {
                doFinallyOnUi.invoke();
            } catch (Exception e) {
                resultSource.setException(e);
                return;
            }
            // We now produced the correct AsyncResult
            resultSource.setAsyncResult(r);
        });
        return resultSource.getPromise();
    }


}

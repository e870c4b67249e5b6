package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;

/**
 * The result of an asynchronous operation, delivered later. Every callback runs through the
 * scheduler the promise was created on ("OnUi"); a failure travels as an {@link AsyncException}
 * inside the {@link AsyncResult}.
 * <p>
 * Implemented by {@link net.dalsalix.mc.concurrent.AbstractPromise}; {@link PromiseSource} creates
 * the instances.
 *
 * @param <T> The type of the value, or {@link Void} for a promise that produces no value.
 */
public interface Promise<T> {

    /**
     * Registers a callback that is called with the result once it is available.
     */
    void register(AsyncCallback<? super T> callback);

    /**
     * Returns the result, or null while the operation is pending.
     */
    AsyncResult<? extends T> getResult();

    /**
     * Applies the function to the value, unless this promise failed.
     */
    <TNext> Promise<TNext> continueOnUi(Func1<? super T, TNext, ? extends Exception> continuation);

    /**
     * Applies the function to the value, unless this promise failed, and continues with the promise
     * it returns.
     */
    <TNext> Promise<TNext> continueAsyncOnUi(Func1<? super T, Promise<TNext>, ? extends Exception> asyncContinuation);

    /**
     * Replaces a failure with the value the handler returns.
     */
    Promise<T> catchOnUi(Func1<AsyncException, T, ? extends Exception> exceptionHandlerOnUi);

    /**
     * Replaces a failure with the result of the promise the handler returns.
     */
    Promise<T> catchAsyncOnUi(Func1<AsyncException, Promise<T>, RuntimeException> handler);

    /**
     * Runs the action on success and on failure, then passes the result on.
     */
    Promise<T> finallyOnUi(Action<? extends Exception> doFinallyOnUi);

    /**
     * Runs the asynchronous action on success and on failure, then passes the result on.
     */
    Promise<T> finallyAsyncOnUi(Func<Promise<Void>, ? extends Exception> doFinally);

    /**
     * Applies the function to the value or the failure of this promise.
     */
    <TNext> Promise<TNext> continueOnUiWithAsyncResult(Func1<AsyncResult<? extends T>, TNext, ? extends Exception> continuation);

    /**
     * Applies the function to the value or the failure of this promise and continues with the
     * promise it returns.
     */
    <TNext> Promise<TNext> continueAsyncOnUiWithAsyncResult(Func1<AsyncResult<? extends T>, Promise<TNext>, ? extends Exception> continuation);

    /**
     * Replaces a successful value with the given one.
     */
    <TConvert> Promise<TConvert> asConst(TConvert value);

    /**
     * Replaces a successful value with null.
     */
    Promise<Void> asVoid();

    /**
     * Ends a chain whose result nobody reads; a failure is rethrown inside the scheduler callback.
     */
    void conclude();

    /**
     * Makes the promise fail with a CancellationException when the token is cancelled.
     */
    Promise<T> cancelable(CancellationToken cancellationToken, boolean propagate);
}

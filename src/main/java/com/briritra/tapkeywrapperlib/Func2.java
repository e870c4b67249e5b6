package com.briritra.tapkeywrapperlib;

/**
 * A delegate description for a function that accepts two arguments and returns a result.
 *
 * @param <TArg1>
 *            The type of the first argument.
 * @param <TArg2>
 *            The type of the second argument.
 * @param <TRes>
 *            The result type.
 * @param <TException>
 *            The type of the Exception that may be thrown by the function the func is invoking.
 */
public interface Func2<TArg1, TArg2, TRes, TException extends Exception> {

    /**
     * Invoke the func.
     *
     * @param arg1
     *            The first argument.
     * @param arg2
     *            The second argument.
     * @return The result.
     * @throws TException
     *             The type of the Exception that may be thrown by the function the func is invoking.
     */
    TRes invoke(TArg1 arg1, TArg2 arg2) throws TException;
}

package com.briritra.tapkeywrapperlib;

/**
 * A delegate description for a function that accepts a single argument and returns a result.
 *
 * @param <TArg>
 *            The argument type.
 * @param <TRes>
 *            The result type.
 * @param <TException>
 *            The type of the Exception that may be thrown by the function the func is invoking.
 */
public interface Func<TArg, TRes, TException extends Exception> {
    /**
     * Invoke the func.
     *
     * @param arg1
     *            The argument.
     * @return The result.
     * @throws TException
     *             The type of the Exception that may be thrown by the function the func is invoking.
     */
    TRes invoke(TArg arg1) throws TException;
}

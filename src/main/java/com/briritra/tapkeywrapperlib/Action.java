package com.briritra.tapkeywrapperlib;

/**
 * A delegate description for a function that accepts no arguments and returns no result.
 *
 * @param <TException>
 *            The type of the Exception that may be thrown by the function the action is invoking.
 */
public interface Action<TException extends Exception> {
    /**
     * Invokes the action.
     */
    void invoke() throws TException;
}

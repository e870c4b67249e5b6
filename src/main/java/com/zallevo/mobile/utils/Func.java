package com.zallevo.mobile.utils;

/**
 * A function that takes no argument and returns a result.
 *
 * @param <R> The result type.
 * @param <E> The type of the exception the function may throw.
 */
public interface Func<R, E extends Exception> {
    R invoke() throws E;
}

package com.zallevo.mobile.utils;

/**
 * A function that takes one argument and returns a result.
 *
 * @param <A> The argument type.
 * @param <R> The result type.
 * @param <E> The type of the exception the function may throw.
 */
public interface Func1<A, R, E extends Exception> {
    R invoke(A arg) throws E;
}

package com.zallevo.mobile.utils;

/**
 * A function that takes two arguments and returns no result.
 *
 * @param <T1> The type of the first argument.
 * @param <T2> The type of the second argument.
 * @param <E>  The type of the exception the action may throw.
 */
public interface Action2<T1, T2, E extends Exception> {
    void invoke(T1 a, T2 b) throws E;
}

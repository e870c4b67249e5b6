package com.zallevo.mobile.utils;

/**
 * A function that takes one argument and returns no result.
 *
 * @param <T> The argument type.
 * @param <E> The type of the exception the action may throw.
 */
public interface Action1<T, E extends Exception> {
    void invoke(T arg) throws E;
}

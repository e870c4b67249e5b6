package com.zallevo.mobile.utils;

/**
 * A function that takes no argument and returns no result.
 *
 * @param <E> The type of the exception the action may throw.
 */
public interface Action<E extends Exception> {
    void invoke() throws E;
}

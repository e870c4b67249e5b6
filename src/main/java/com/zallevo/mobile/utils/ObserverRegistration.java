package com.zallevo.mobile.utils;

/**
 * Returned by {@link Observable#addObserver}; closing it removes the observer.
 */
public interface ObserverRegistration {
    void close();
}

package com.zallevo.mobile.utils;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import net.dalsalix.mc.utils.ObservableUtils;

/**
 * A source of values that observers can subscribe to.
 *
 * @param <T> The type of the values emitted.
 */
public interface Observable<T> {

    /**
     * Adds an observer that is called with every value emitted from now on. Closing the returned
     * registration removes the observer.
     */
    ObserverRegistration addObserver(Action1<? super T, ? extends Exception> observer);

    /**
     * Returns an observable emitting {@code func} applied to each value of this one.
     */
    default <R> Observable<R> map(Func1<T, R, RuntimeException> func) {
        return ObservableUtils.map(this, func);
    }

    /**
     * Returns an observable emitting the values of this one for which {@code predicate} is true.
     */
    default Observable<T> filter(Func1<T, Boolean, RuntimeException> predicate) {
        return ObservableUtils.filter(this, predicate);
    }

    /**
     * Returns a promise for the first value emitted after this call.
     */
    default Promise<T> first(CancellationToken cancellationToken) {
        return ObservableUtils.first(this, cancellationToken);
    }
}

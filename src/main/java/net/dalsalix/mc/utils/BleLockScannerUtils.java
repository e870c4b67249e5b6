package net.dalsalix.mc.utils;

import com.zallevo.mobile.ble.BleLockScanner;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.BleLock;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Observable;

/**
 * Helpers related to Bluetooth LE lock scanning.
 */
public class BleLockScannerUtils {

    /**
     * Waits for a {@link BleLock} with the given {@code localLockId} to be discovered by {@code bleLockScanner}, with the given {@code timeout}.
     *
     * @param bleLockScanner an instance of {@link BleLockScanner}
     * @param localLockId    the local lock id of interest
     * @param timeout        the timeout value passed to {@link Async#firstAsyncWithTimeout}
     * @param token          a {@link CancellationToken} which can be used to abort the operation.
     * @return a promise for the discovered {@link BleLock}
     */
    public static Promise<BleLock> discoverLockAsync(BleLockScanner bleLockScanner, String localLockId, Integer timeout, CancellationToken token) {
        return BleLockScannerUtils.discoverLockAsync(
                () -> bleLockScanner.getLock(localLockId),
                bleLockScanner.getLocksChangedObservable(),
                timeout,
                token
        );
    }

    /**
     * Waits for a non-null value to be returned by {@code getter}. Checks this immediately and again whenever {@code observable} emits.
     *
     * @param getter     the function which returns the value
     * @param observable the observable which gives the change notifications
     * @param timeout    the timeout value passed to {@link Async#firstAsyncWithTimeout}
     * @param token      a {@link CancellationToken} which can be used to abort the operation.
     * @return a promise for the first non-null value returned by {@code getter}
     */
    public static <T> Promise<T> discoverLockAsync(Func<T, RuntimeException> getter, Observable<?> observable, Integer timeout, CancellationToken token) {
        // The getter is checked once before subscribing, so a value that is already present
        // resolves at once without waiting for an emission.
        T v = getter.invoke();
        if (v != null) {
            return Async.PromiseFromResult(v);
        }

        return Async.firstAsyncWithTimeout(
                timeout,
                null,
                timeoutToken -> {

                    // Each emission re-runs the getter, and the first non-null result settles the
                    // promise. The wait ends when the caller's token or the timeout token is
                    // cancelled, whichever comes first.
                    return observable
                            .map((ignored) -> getter.invoke())
                            .filter(value -> value != null)
                            .first(CancellationTokens.any(token, timeoutToken));
                }
        );
    }
}

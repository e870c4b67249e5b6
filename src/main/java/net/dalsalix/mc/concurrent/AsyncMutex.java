package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenRegistration;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;

import java.util.LinkedList;
import java.util.concurrent.CancellationException;

/**
 * Asynchronous lock: enterAsync yields a handle once the mutex is free, in the order of the
 * requests; the handle's release passes the mutex on to the next waiter.
 */
public class AsyncMutex {

    private final Object syncObj = new Object();

    private final LinkedList<PromiseSource<Handle>> waiters = new LinkedList<>();

    private boolean locked;

    /**
     * Ownership of the mutex. Releasing twice has no further effect.
     */
    public class Handle {
        private boolean released;

        private Handle() {
        }

        public void release() {
            synchronized (syncObj) {
                if (released) {
                    return;
                }
                released = true;
            }
            passOn();
        }
    }

    /**
     * A waiter cancelled through its token fails with a CancellationException and is skipped.
     */
    public Promise<Handle> enterAsync(CancellationToken cancellationToken) {
        PromiseSource<Handle> waiter;
        synchronized (syncObj) {
            if (!locked) {
                locked = true;
                return Async.PromiseFromResult(new Handle());
            }
            waiter = new PromiseSource<>();
            waiters.add(waiter);
        }

        if (cancellationToken == null || cancellationToken == CancellationTokens.None) {
            return waiter.getPromise();
        }
        CancellationTokenRegistration registration = cancellationToken.register(
            () -> waiter.trySetException(new CancellationException(cancellationToken.getMessage())));
        return waiter.getPromise().finallyOnUi(registration::close);
    }

    /**
     * Hands the mutex to the first waiter that is still pending, or unlocks it.
     */
    private void passOn() {
        while (true) {
            PromiseSource<Handle> next;
            synchronized (syncObj) {
                next = waiters.poll();
                if (next == null) {
                    locked = false;
                    return;
                }
            }
            // Fails for a waiter that was cancelled meanwhile; the next one is tried.
            if (next.trySetResult(new Handle())) {
                return;
            }
        }
    }
}

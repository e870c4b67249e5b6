package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.concurrent.AsyncSchedulers;

/**
 * Owns a single token. Cancellation is one-way: after the first request, later requests are
 * ignored and the first message is kept.
 */
public class CancellationTokenSource {
    /**
     * Returned when the callback already ran during registration. Closing it does nothing because
     * nothing was stored.
     */
    private static final CancellationTokenRegistration DummyRegistration = () -> {
    };
    private final CancellationTokenSourceToken cancellationToken;

    /**
     * Creates a new instance, which is in a non-cancelled state.
     */
    public CancellationTokenSource() {
        this(false);
    }

    /**
     * Creates a new instance.
     *
     * @param cancelled Determines the initial state of the cancellation token source.
     */
    public CancellationTokenSource(boolean cancelled) {
        cancellationToken = new CancellationTokenSourceToken(cancelled);
    }

    /**
     * Returns the associated cancellation token.
     */
    public CancellationToken getToken() {
        return cancellationToken;
    }

    /**
     * Requests cancellation. The message names the source, as Kotlin's cancel(String) needs one.
     */
    public void requestCancellation() {
        requestCancellation("cancelled by the token's source");
    }

    /**
     * Requests cancellation, with a specific message.
     *
     * @param message The message used to identify the reason of cancellation.
     */
    public void requestCancellation(String message) {
        cancellationToken.requestCancellation(message);
    }

    private static class CancellationTokenSourceToken implements CancellationToken {
        private final Object syncObject = new Object();
        /**
         * Null until the first registration, and set back to null when cancellation is requested,
         * so each observer fires at most once. The LinkedHashMap keeps callbacks in registration
         * order.
         */
        private Map<Action<? extends RuntimeException>, AsyncScheduler> observers = null;
        private String message;
        private volatile boolean cancellationRequested;

        public CancellationTokenSourceToken(boolean cancellationRequested) {
            this.cancellationRequested = cancellationRequested;
        }

        /**
         * Observers are taken out under the lock but invoked after it is released. Callbacks
         * therefore never run while syncObject is held, and slow callbacks do not block register
         * or close on other threads.
         */
        private void requestCancellation(String message) {
            Map<Action<? extends RuntimeException>, AsyncScheduler> observers;
            synchronized (syncObject) {
                // Already requested?
                if (cancellationRequested) {
                    return;
                }

                this.message = message;
                cancellationRequested = true;
                // Remember the observers so that they can be called.
                observers = this.observers;
                this.observers = null;
            }

            // Call observers.
            if (observers != null) {
                for (Map.Entry<Action<? extends RuntimeException>, AsyncScheduler> entry : observers.entrySet()) {
                    AsyncScheduler scheduler = entry.getValue();
                    Action<? extends RuntimeException> action = entry.getKey();
                    // A null scheduler means the registration did not capture one. The action then
                    // runs synchronously on the thread requesting cancellation.
                    if (scheduler == null) {
                        action.invoke();
                    } else {
                        scheduler.post(() -> {
                            action.invoke();
                        });
                    }
                }
            }
        }

        /**
         * Only valid after cancellation. The message is null only if requestCancellation(String)
         * was given null.
         */
        public String getMessage() {
            if (!cancellationRequested) {
                throw new IllegalStateException();
            }

            return message;
        }

        @Override
        public boolean isCancellationRequested() {
            return cancellationRequested;
        }

        public CancellationTokenRegistration register(Action<? extends RuntimeException> onCanceled) {
            return register(onCanceled, true);
        }

        /**
         * @throws CancellationException The operation was canceled.
         */
        public void throwIfCancellationRequested() {
            if (this.isCancellationRequested()) {
                throw new CancellationException(this.message);
            }
        }

        public CancellationTokenRegistration register(Action<? extends RuntimeException> onCanceled, boolean captureScheduler) {
            if (onCanceled == null) {
                throw new IllegalArgumentException();
            }

            // Captured on the registering thread and outside the lock.
            AsyncScheduler scheduler = captureScheduler ? AsyncSchedulers.current() : null;

            boolean alreadyCanceled;
            synchronized (syncObject) {
                alreadyCanceled = cancellationRequested;
                if (!alreadyCanceled) {
                    // If we haven't been canceled yet, add the observer.

                    if (observers == null) {
                        observers = new LinkedHashMap<>(2);
                    } else if (observers.containsKey(onCanceled)) {
                        throw new IllegalStateException();
                    }

                    observers.put(onCanceled, scheduler);
                }
            }

            // If we've been canceled already, call the observer immediately.
            if (alreadyCanceled) {
                onCanceled.invoke();
                return CancellationTokenSource.DummyRegistration;
            }

            // Closing after cancellation does nothing, because the observers were already handed
            // off for invocation.
            return () -> {
                synchronized (syncObject) {
                    // We can no more remove the observer if we've already been cancelled
                    if (cancellationRequested) {
                        return;
                    }

                    Map<Action<? extends RuntimeException>, AsyncScheduler> oldObservers = observers;
                    if (oldObservers != null) {
                        oldObservers.remove(onCanceled);
                    }
                }
            };
        }
    }
}

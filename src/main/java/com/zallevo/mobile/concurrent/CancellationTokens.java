/*
 * Builds CancellationToken instances without a caller-held source: a token that is never
 * cancelled, a composite that counts as cancelled once any of its tokens is, and timeout tokens. A
 * timeout token is a CancellationTokenSource whose cancellation is posted, delayed, on the current
 * AsyncScheduler. withTimeout joins a caller's token and a timeout token through any, so either
 * one can cancel the result.
 */
package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.utils.Holder;

public class CancellationTokens {
    /**
     * A cancellation token that is never canceled.
     */
    public static final CancellationToken None = new CancellationToken() {
        // One shared no-op registration: register never stores or invokes the callback, so closing
        // the registration has nothing to undo.
        private final CancellationTokenRegistration registration = () -> {
        };

        @Override
        public String getMessage() {
            // The message exists only after cancellation, which never happens for this token.
            throw new IllegalStateException();
        }

        @Override
        public boolean isCancellationRequested() {
            return false;
        }

        @Override
        public CancellationTokenRegistration register(Action<? extends RuntimeException> onCanceled) {
            return registration;
        }

        @Override
        public void throwIfCancellationRequested() {
        }

        @Override
        public CancellationTokenRegistration register(Action<? extends RuntimeException> onCanceled, boolean captureScheduler) {
            return registration;
        }
    };

    public static CancellationToken any(CancellationToken... tokens) {
        return new CancellationToken() {

            @Override
            public String getMessage() {
                // The message comes from the first cancelled token in argument order; for any(a,
                // b) with both cancelled, a's message is returned.
                for (CancellationToken token : tokens) {
                    if (token.isCancellationRequested()) {
                        return token.getMessage();
                    }
                }
                throw new IllegalStateException();
            }

            @Override
            public boolean isCancellationRequested() {
                for (CancellationToken token : tokens) {
                    if (token.isCancellationRequested()) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public CancellationTokenRegistration register(Action<? extends RuntimeException> onCanceled) {
                return register(onCanceled, true);
            }

            @Override
            public void throwIfCancellationRequested() {
                // The first cancelled token in argument order throws, so its exception is the one
                // the caller sees.
                for (CancellationToken token : tokens) {
                    token.throwIfCancellationRequested();
                }
            }

            @Override
            public CancellationTokenRegistration register(Action<? extends RuntimeException> onCanceled, boolean captureScheduler) {
                final Holder<Boolean> alreadyInvokedHolder = new Holder<>(false);
                // The same wrapper is registered with every token; the flag, checked under the
                // holder's lock, lets onCanceled run once even when several tokens cancel.
                Action onCanceledInternal = () -> {
                    // We may only invoke the callback once.
                    synchronized (alreadyInvokedHolder) {
                        if (alreadyInvokedHolder.value) {
                            return;
                        }
                        alreadyInvokedHolder.value = true;
                    }

                    onCanceled.invoke();
                };

                List<CancellationTokenRegistration> registrations = new ArrayList<>(tokens.length);
                for (CancellationToken token : tokens) {
                    // A CancellationTokenSource token that is already cancelled invokes the
                    // wrapper right here, so the later tokens are still registered but their calls
                    // are suppressed.
                    registrations.add(token.register(onCanceledInternal, captureScheduler));
                }

                // Closing detaches the wrapper from every token it was registered with.
                return () -> {
                    for (CancellationTokenRegistration registration : registrations) {
                        registration.close();
                    }
                };
            }
        };
    }

    public static CancellationToken fromTimeout(int timeoutMs) {
        CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
        // After timeoutMs the current scheduler cancels the source, and "timeout" becomes the
        // token's message.
        boolean posted = AsyncSchedulers.current().postDelayed(() -> {
            cancellationTokenSource.requestCancellation("timeout");
        }, timeoutMs);

        if (!posted) {
            // If the scheduler refuses the post, no token is returned, since that token could
            // never time out.
            throw new RejectedExecutionException();
        }

        return cancellationTokenSource.getToken();
    }

    public static CancellationToken withTimeout(CancellationToken cancellationToken, int timeoutMs) {
        // Negative timeouts are rejected here; zero passes through to fromTimeout.
        if (timeoutMs < 0) {
            throw new IllegalArgumentException();
        }

        return any(cancellationToken, fromTimeout(timeoutMs));
    }
}

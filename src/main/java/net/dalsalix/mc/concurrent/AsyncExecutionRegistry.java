package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * TODO: extend with exception handling!
 */
public class AsyncExecutionRegistry {

    /**
     * entries is also the lock that guards pendingWaits.
     */
    private final HashSet<Promise<?>> entries = new HashSet<>();

    private final List<PromiseSource<Void>> pendingWaits = new ArrayList<>();

    private final AsyncScheduler scheduler = AsyncSchedulers.current();

    /**
     * Runs on the scheduler after the last entry was removed. Waiters are copied under the lock
     * and completed outside it, so their continuations never run while the lock is held.
     */
    private void onIdle() {
        List<PromiseSource<Void>> pendingWaitsToComplete;
        synchronized (entries) {
            // An operation registered since the post keeps the waiters; its removal posts again.
            if (pendingWaits.isEmpty() || !entries.isEmpty()) {
                return;
            }
            // copy set of entries and clear
            pendingWaitsToComplete = new ArrayList<>(pendingWaits);
            pendingWaits.clear();
        }
        for (PromiseSource<Void> waiter : pendingWaitsToComplete) {
            waiter.trySetResult(null);
        }
    }

    /**
     * Register/add an async operation.
     */
    public void register(Promise<?> p) {

        synchronized (entries) {
            entries.add(p);
        }

        // Removal runs whether p succeeds or fails.
        p.finallyOnUi(() -> {
            boolean becameIdle = false;
            synchronized (entries) {
                entries.remove(p);
                if (entries.isEmpty()) {
                    becameIdle = true;
                }
            }
            if (becameIdle) {
                // Posted, not called inline, so waiters are completed from the scheduler rather
                // than from inside p's completion callback.
                scheduler.post(this::onIdle);
            }
        })
            .conclude();
    }

    /**
     * Returns a promise for a task that will complete successfully if and when the {@link AsyncExecutionRegistry}
     * has no more registered async operations.
     */
    public Promise<Void> waitForIdle() {
        synchronized (entries) {
            // Nothing is pending, so no waiter is queued.
            if (entries.isEmpty()) {
                return Async.first();
            } else {
                PromiseSource<Void> ps = new PromiseSource<>();
                pendingWaits.add(ps);
                return ps.getPromise();
            }
        }
    }
}

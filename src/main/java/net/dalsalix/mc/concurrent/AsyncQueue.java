/*
 * A queue whose dequeue returns a promise. Items wait in queuedItems while no consumer waits, and
 * dequeue calls wait as PromiseSources in waitingDequeues while no item is there. Both lists are
 * guarded by one lock. A waiter can also be completed by a timeout, by its cancellation token or
 * by clearAndCancelPending. Completed waiters are pruned lazily from the head. Promises are
 * completed outside the lock, so their continuations never run while it is held.
 */
package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenRegistration;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.utils.Holder;

public class AsyncQueue<T> {

    public AsyncQueue() {
        // Field initializers run before the constructor body, so queuedItems is already set here
        // and serves as the single lock object.
        syncObj = queuedItems;
    }

    private final LinkedList<T> queuedItems = new LinkedList<>();

    private final LinkedList<PromiseSource<Holder<T>>> waitingDequeues = new LinkedList<>();

    private final Object syncObj;

    /**
     * Callers must hold syncObj. Only head entries are removed, so a completed waiter behind a
     * pending one stays until it reaches the head.
     */
    private void cleanCompletedWaiters() {
        while (true) {
            PromiseSource<Holder<T>> head = waitingDequeues.peek();
            if (head == null) {
                return;
            }
            if (head.isCompleted()) {
                waitingDequeues.remove();
            } else {
                break;
            }
        }
    }

    /**
     * Waiters are moved out under the lock and failed after it is released. trySetException leaves
     * any waiter that was already completed unchanged.
     */
    public void clearAndCancelPending() {
        List<PromiseSource<Holder<T>>> waitingDequeuesCopy;
        synchronized (syncObj) {
            cleanCompletedWaiters();
            queuedItems.clear();
            waitingDequeuesCopy = new ArrayList<>(waitingDequeues.size());
            while (true) {
                PromiseSource<Holder<T>> head = waitingDequeues.poll();
                if (head != null) {
                    waitingDequeuesCopy.add(head);
                } else {
                    break;
                }
            }
        }
        for (PromiseSource<Holder<T>> waiter : waitingDequeuesCopy) {
            waiter.trySetException(new CancellationException("Pending dequeues have been cancelled."));
        }

    }

    /*
    Returns the next queued item, or waits for one to be enqueued. A timeout of 0 returns null
    immediately if the queue is empty; otherwise the promise yields null once the timeout expires.
    */
    public Promise<Holder<T>> dequeueAsync(
        Long timeoutMs,
        CancellationToken ct
    ) {
        CancellationTokenRegistration ctr = null;
        PromiseSource<Holder<T>> result;

        synchronized (syncObj) {
            cleanCompletedWaiters();

            if (!queuedItems.isEmpty()) {

                return Async.PromiseFromResult(new Holder<>(queuedItems.remove()));

            } else {

                // Returns a plain null rather than a Holder, so a timeout stays distinguishable
                // from a dequeued item whose value is null.
                if (timeoutMs != null && timeoutMs == 0) {
                    return Async.PromiseFromResult(null);
                }

                result = new PromiseSource<>();
                waitingDequeues.add(result);
            }
        }

        if (ct != null && ct != CancellationTokens.None) {
            // trySetException has no effect if enqueue or the timeout completed this waiter first.
            ctr = ct.register(() -> result.trySetException(new CancellationException(ct.getMessage())));
        }

        if (timeoutMs != null) {
            AsyncScheduler scheduler = AsyncSchedulers.current();
            // With timeoutMs 500 and no enqueue within 500 ms, the promise yields null; a waiter
            // already served keeps its item.
            scheduler.postDelayed(() -> result.trySetResult(null), timeoutMs);
        }

        final CancellationTokenRegistration fCtr = ctr;
        // The registration is closed however the promise completes: with an item, by timeout, or
        // by cancellation.
        return result
            .getPromise()
            .finallyOnUi(() -> {
                if (fCtr != null) {
                    fCtr.close();
                }
            });
    }

    public void enqueue(T item) {
        Holder<T> dequeuedValue;
        PromiseSource<Holder<T>> waiter;

        synchronized (syncObj) {
            // Adding and then removing the head keeps FIFO order, so the waiter receives the
            // oldest queued item.
            queuedItems.add(item);
            cleanCompletedWaiters();
            if (!waitingDequeues.isEmpty()) {
                T dequeued = queuedItems.remove();
                dequeuedValue = new Holder<>(dequeued);
                waiter = waitingDequeues.remove();
            } else {
                waiter = null;
                dequeuedValue = null;
            }
        }

        // Completed outside the lock so the waiter's continuation does not run while it is held.
        // A waiter that timed out or was cancelled meanwhile passes the item to the next waiter,
        // or back to the head of the queue.
        while (waiter != null && !waiter.trySetResult(dequeuedValue)) {
            synchronized (syncObj) {
                cleanCompletedWaiters();
                waiter = waitingDequeues.poll();
                if (waiter == null) {
                    // With no waiter left, the item goes back to the front, so it is the next one
                    // dequeued.
                    queuedItems.addFirst(dequeuedValue.value);
                }
            }
        }
    }
}

/*
 * Checks that AsyncQueue hands items to waiting dequeuers, and checks the idle wait of
 * AsyncExecutionRegistry. Robolectric's main looper is driven by hand, so each posted step runs at
 * a known point.
 */
package net.dalsalix.mc.concurrent;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;

import java.time.Duration;

import net.dalsalix.mc.utils.Holder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncQueueTest {

    /**
     * Idles the main looper in 10 ms steps, at most 500 times (about 5 s of looper time), until
     * the promise has a result, and fails the test otherwise. Callers call get() on the returned
     * result.
     */
    private static <T> AsyncResult<? extends T> await(Promise<T> promise) {
        for (int i = 0; i < 500 && promise.getResult() == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertNotNull("promise did not complete", promise.getResult());
        return promise.getResult();
    }

    @Test
    public void enqueuedItemsGoToWaitingReceiversInOrderSkippingTimedOutOnes() throws Exception {
        AsyncQueue<String> queue = new AsyncQueue<>();
        Promise<Holder<String>> first = queue.dequeueAsync(null, CancellationTokens.None);
        // Only this receiver has a timeout (50); the null-timeout receivers around it wait without
        // limit.
        Promise<Holder<String>> timedOut = queue.dequeueAsync(50L, CancellationTokens.None);
        Promise<Holder<String>> second = queue.dequeueAsync(null, CancellationTokens.None);

        // The timed-out receiver completes with a null Holder, and the later items skip it.
        assertNull(await(timedOut).get());

        // Items go to the receivers in the order they called dequeueAsync: "a" to first and "b" to
        // second.
        queue.enqueue("a");
        queue.enqueue("b");
        queue.enqueue("c");
        assertEquals("a", await(first).get().value);
        assertEquals("b", await(second).get().value);
        // A timeout of 0 still yields "c", because that item is already queued when dequeueAsync
        // is called.
        assertEquals("c", await(queue.dequeueAsync(0L, CancellationTokens.None)).get().value);
    }

    @Test
    public void waitForIdleWaitsForAnOperationRegisteredBeforeTheIdleCheckRan() throws Exception {
        AsyncExecutionRegistry registry = new AsyncExecutionRegistry();
        PromiseSource<Void> first = new PromiseSource<>();
        PromiseSource<Void> second = new PromiseSource<>();
        registry.register(first.getPromise());
        first.setResult(null);
        // runOneTask runs exactly one posted task, so the idle check is queued but has not run
        // yet.
        shadowOf(getMainLooper()).runOneTask();   // removes first; the idle check is posted

        registry.register(second.getPromise());
        // second is registered before waitForIdle, so idle must stay unresolved even after the
        // looper drains.
        Promise<Void> idle = registry.waitForIdle();
        shadowOf(getMainLooper()).idle();
        assertNull(idle.getResult());

        second.setResult(null);
        // Completing second is what lets idle resolve; get() would rethrow if it had failed.
        await(idle).get();
    }
}

/*
 * Exercises the promise library on Robolectric's paused main looper: UI continuations chained from
 * a PromiseSource, the loop and foreach helpers, and a timeout wrapper. Each test builds its
 * promises first and then drives virtual time through await. await idles the looper in 10 ms steps
 * until a result appears. The test then reads the value, or catches the AsyncException that get()
 * throws for a failed promise.
 */
package com.zallevo.mobile.concurrent;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromiseChainTest {

    /** Pumps the paused main looper (virtual time) until the promise has a result. */
    static <T> AsyncResult<? extends T> await(Promise<T> promise) {
        // At most 500 steps of 10 ms, so up to 5 seconds of virtual time; a promise that needs
        // longer fails the assertion below instead of hanging the test.
        for (int i = 0; i < 500 && promise.getResult() == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertNotNull("promise did not complete", promise.getResult());
        return promise.getResult();
    }

    @Test
    public void chainPassesValuesCatchesFailuresAndRunsFinallyOnBothPaths() throws Exception {
        List<String> steps = new ArrayList<>();
        PromiseSource<Integer> source = new PromiseSource<>();

        Promise<String> ok = source.getPromise()
            .continueOnUi(v -> v * 2)
            .continueAsyncOnUi(v -> Async.PromiseFromResult("v" + v))
            .finallyOnUi(() -> steps.add("finally ok"));
        // Continues from ok, so its first step sees "v42". The thrown IOException skips the next
        // continueOnUi but not finallyOnUi, and catchOnUi turns the failure into a string value,
        // so failed completes successfully.
        Promise<String> failed = ok
            .<String>continueOnUi(v -> {
                throw new IOException("broken " + v);
            })
            .continueOnUi(v -> {
                steps.add("skipped step ran");
                return v;
            })
            .finallyOnUi(() -> steps.add("finally failed"))
            .catchOnUi(e -> e.getSyncSrcException().getClass().getSimpleName() + ": " + e.getMessage());

        // Nothing can run before the source gets a value, so idling here shows that the chain
        // waits rather than completing early.
        shadowOf(getMainLooper()).idle();
        assertNull(ok.getResult());

        source.setResult(21);
        assertEquals("v42", await(ok).get());
        assertEquals("IOException: broken v42", await(failed).get());
        // Only the two finally steps ran, in chain order; the skipped step never added its entry.
        assertEquals(Arrays.asList("finally ok", "finally failed"), steps);
    }

    @Test
    public void loopAndForeachRunUntilBreakOrFailure() throws Exception {
        // A one-element array lets the lambda change the counter. The body returns Continue for
        // rounds 1 and 2 and Break on round 3, so the count ends at 3.
        int[] rounds = {0};
        Promise<Void> loop = Async.loopAsync(
            () -> Async.PromiseFromResult(++rounds[0] < 3 ? LoopResult.Continue : LoopResult.Break));
        List<String> seen = new ArrayList<>();
        // Break on "stop" ends the iteration before "c" is reached.
        Promise<Void> foreach = Async.foreachAsync(Arrays.asList("a", "b", "stop", "c"), item -> {
            seen.add(item);
            return Async.PromiseFromResult("stop".equals(item) ? LoopResult.Break : LoopResult.Continue);
        });
        // Each round waits 10 ms and then throws, so the loop ends in its first round with that
        // failure instead of a Continue or Break.
        Promise<Void> failing = Async.loopAsync(() -> Async.delayAsync(10).continueOnUi(v -> {
            throw new IllegalStateException("body failed");
        }));

        await(loop).get();
        await(foreach).get();
        assertEquals(3, rounds[0]);
        assertEquals(Arrays.asList("a", "b", "stop"), seen);
        try {
            await(failing).get();
            fail();
        } catch (AsyncException e) {
            assertTrue(e.getSyncSrcException() instanceof IllegalStateException);
        }
    }

    @Test
    public void timeoutCancelsTheOperation() {
        // The operation would wait 60 s, but the 100 ms timeout cancels its token first. The
        // failure is a CancellationException carrying the message "timeout".
        Promise<Void> promise = Async.firstAsyncWithTimeout(100, null, token -> Async.delayAsync(60_000, token));
        try {
            await(promise).get();
            fail();
        } catch (AsyncException e) {
            assertTrue(e.getSyncSrcException() instanceof CancellationException);
            assertEquals("timeout", e.getSyncSrcException().getMessage());
        }
    }
}

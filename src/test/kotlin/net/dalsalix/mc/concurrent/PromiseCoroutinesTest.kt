/*
 * Checks suspendCoroutineWithPromise: a promise's value is returned, its failure is rethrown, and
 * cancelling the coroutine requests cancellation on the token given to the block. Coroutines start
 * Unconfined on the test thread, and finish pumps the paused main looper until they complete.
 */
package net.dalsalix.mc.concurrent

import android.os.Looper.getMainLooper
import com.zallevo.mobile.concurrent.Async
import com.zallevo.mobile.concurrent.CancellationToken
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PromiseCoroutinesTest {

    /** Starts the block on the test (main) thread; the paused main looper is pumped by [finish]. */
    private fun <T> start(block: suspend () -> T): Deferred<T> = CoroutineScope(Dispatchers.Unconfined).async { block() }

    /**
     * Uses idle(), which runs only tasks already due and does not advance the clock, unlike
     * pumped. At most 100 rounds are made before the assertion fails.
     */
    private fun <T> finish(deferred: Deferred<T>): T {
        for (i in 0 until 100) {
            if (deferred.isCompleted) break
            shadowOf(getMainLooper()).idle()
        }
        assertTrue("coroutine did not complete", deferred.isCompleted)
        return runBlocking { deferred.await() }
    }

    @Test
    fun suspendReturnsThePromisesValue() {
        assertEquals("v42", finish(start { suspendCoroutineWithPromise { Async.PromiseFromResult("v42") } }))
    }

    @Test
    fun suspendRethrowsThePromisesFailure() {
        val deferred = start { suspendCoroutineWithPromise<String> { Async.PromiseFromException(IOException("broken")) } }
        try {
            finish(deferred)
            fail()
        } catch (e: IOException) {
            assertEquals("broken", e.message)
        }
    }

    @Test
    fun cancellingTheCoroutineCancelsTheToken() {
        var token: CancellationToken? = null
        // Captures the CancellationToken handed to the block. The 60 s delay keeps the promise
        // pending for the whole test.
        val deferred = start { suspendCoroutineWithPromise { ct -> token = ct; Async.delayAsync(60_000, ct) } }
        // Runs whatever was posted so the coroutine is surely suspended on the promise before the
        // checks.
        shadowOf(getMainLooper()).idle()
        assertFalse(token!!.isCancellationRequested)

        deferred.cancel()
        // Checked right after cancel without pumping, so the token's cancellation is requested
        // synchronously.
        assertTrue(token!!.isCancellationRequested)
        try {
            // await on the cancelled Deferred throws CancellationException rather than returning.
            finish(deferred)
            fail()
        } catch (e: CancellationException) {
            assertTrue(deferred.isCancelled)
        }
    }
}

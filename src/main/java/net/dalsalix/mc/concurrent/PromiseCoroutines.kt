package net.dalsalix.mc.concurrent

import com.zallevo.mobile.concurrent.Async
import com.zallevo.mobile.concurrent.AsyncCallback
import com.zallevo.mobile.concurrent.AsyncException
import com.zallevo.mobile.concurrent.AsyncScheduler
import com.zallevo.mobile.concurrent.CancellationToken
import com.zallevo.mobile.concurrent.CancellationTokenSource
import com.zallevo.mobile.concurrent.Promise
import com.zallevo.mobile.concurrent.PromiseSource
import java.util.concurrent.Executor
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine

// Bridges between the SDK's promises and Kotlin coroutines.

/**
 * The SDK's UI scheduler (the main Looper's), valid from any thread.
 */
val asyncScheduler: AsyncScheduler
    get() = AsyncSchedulers.ui()

/**
 * A new scope whose coroutines run on [asyncScheduler]; a failing child does not cancel the others.
 */
fun createDefaultTapkeyCoroutineScope(): CoroutineScope =
    CoroutineScope(SupervisorJob() + Executor { asyncScheduler.post(it) }.asCoroutineDispatcher())

/**
 * A promise completed with this deferred's value or failure. Like any new PromiseSource, it is created
 * for the scheduler of the calling thread.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Deferred<T>.asPromise(): Promise<T> {
    val promiseSource = PromiseSource<T>()
    invokeOnCompletion { e ->
        if (e == null) promiseSource.setResult(getCompleted()) else promiseSource.setException(e as? Exception ?: RuntimeException(e))
    }
    return promiseSource.promise
}

/**
 * Resumes the continuation with the promise's value, or with the exception the operation failed with.
 */
fun <T> Promise<T>.register(continuation: Continuation<T>) = register(AsyncCallback { result ->
    val value = try {
        result.get()
    } catch (e: AsyncException) {
        continuation.resumeWithException(e.syncSrcException ?: e)
        return@AsyncCallback
    }
    continuation.resume(value)
})

/**
 * Suspends until the promise completes; returns its value or throws its failure.
 */
suspend fun <T> Promise<T>.awaitPromise(): T = suspendCancellableCoroutine { register(it) }

/**
 * Same as [awaitPromise].
 */
suspend fun <T> Promise<T>.await(): T = awaitPromise()

/**
 * Runs [block] on [asyncScheduler] with a new token and suspends until its promise completes.
 * Cancelling the coroutine cancels the token.
 */
suspend fun <T> suspendCoroutineWithPromise(block: (CancellationToken) -> Promise<T>): T {
    val cancellationTokenSource = CancellationTokenSource()
    val scheduler = asyncScheduler
    val promise = Async.switchToScheduler(scheduler, scheduler) { block(cancellationTokenSource.token) }
    return suspendCoroutineWithPromise(promise, cancellationTokenSource)
}

/**
 * Suspends until the promise completes; cancelling the coroutine requests cancellation of the source.
 */
suspend fun <T> suspendCoroutineWithPromise(promise: Promise<T>, cancellationTokenSource: CancellationTokenSource): T =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancellationTokenSource.requestCancellation() }
        promise.register(continuation)
    }

/**
 * Same as suspendCoroutineWithPromise(this, cancellationTokenSource).
 */
@JvmName("suspendCoroutineWithPromiseOf")
suspend fun <T> Promise<T>.suspendCoroutineWithPromise(cancellationTokenSource: CancellationTokenSource): T =
    suspendCoroutineWithPromise(this, cancellationTokenSource)

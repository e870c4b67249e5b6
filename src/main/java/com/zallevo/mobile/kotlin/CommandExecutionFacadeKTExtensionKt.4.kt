package com.zallevo.mobile.kotlin

import com.zallevo.mobile.concurrent.Async
import com.zallevo.mobile.concurrent.CancellationTokenSource
import com.zallevo.mobile.concurrent.Promise
import com.zallevo.mobile.manager.CommandExecutionFacade
import com.zallevo.mobile.model.CommandResult
import com.zallevo.mobile.model.PublicStateInfo
import com.zallevo.mobile.tlcp.TlcpConnection
import com.zallevo.mobile.utils.Func
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import net.dalsalix.mc.concurrent.asyncScheduler
import net.dalsalix.mc.concurrent.register

suspend fun CommandExecutionFacade.queryPublicState(
        lock: TlcpConnection
): PublicStateInfo {

    val cancellationTokenSource = CancellationTokenSource()

    val scheduler = asyncScheduler
    val promise = Async.switchToScheduler(scheduler, scheduler,
            Func<Promise<PublicStateInfo>> {
                this.queryPublicStateAsync(lock, cancellationTokenSource.token)
            })

    try {
        // Cancelling the coroutine cancels the token the facade call received, so the lock
        // operation can stop early.
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { cancellationTokenSource.cancel() }

            promise.register(continuation)
        }
    } finally {
        // Wait for the underlying operation to finish, even if this coroutine was cancelled.
        if (promise.result == null) {
            // NonCancellable is required: the coroutine may already be cancelled here, and
            // suspending without it would throw at once instead of waiting.
            withContext(NonCancellable) { promise.awaitPromise() }
        }
    }
}

suspend fun CommandExecutionFacade.setLockTimeAsync(
        lock: TlcpConnection,
        timeOffset: Long
): CommandResult {

    val cancellationTokenSource = CancellationTokenSource()

    val scheduler = asyncScheduler
    val promise = Async.switchToScheduler(scheduler, scheduler,
            Func<Promise<CommandResult>> {
                // This passes a token, so it calls the facade's own three-argument method, not
                // this extension recursively.
                this.setLockTimeAsync(lock, timeOffset, cancellationTokenSource.token)
            })

    try {
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { cancellationTokenSource.cancel() }

            promise.register(continuation)
        }
    } finally {
        // Wait for the underlying operation to finish, even if this coroutine was cancelled.
        if (promise.result == null) {
            // NonCancellable for the same reason as in queryPublicState.
            withContext(NonCancellable) { promise.awaitPromise() }
        }
    }
}

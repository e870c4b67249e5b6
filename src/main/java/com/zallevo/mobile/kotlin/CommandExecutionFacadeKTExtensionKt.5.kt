package com.zallevo.mobile.kotlin

import com.zallevo.mobile.concurrent.Async
import com.zallevo.mobile.concurrent.CancellationTokenSource
import com.zallevo.mobile.manager.CommandExecutionFacade
import com.zallevo.mobile.model.FirmwarePackage
import com.zallevo.mobile.model.SyncLockCommandResult
import com.zallevo.mobile.tlcp.TlcpConnection
import com.zallevo.mobile.utils.Action1
import com.zallevo.mobile.utils.Func
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import net.dalsalix.mc.concurrent.asyncScheduler
import net.dalsalix.mc.concurrent.awaitPromise
import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise

// Suspending wrappers that run each operation on the async scheduler and, if the
// operation has not finished yet, wait for its promise without being cancelled.

suspend fun CommandExecutionFacade.unbindLockOnline(
    lock: TlcpConnection,
    timeoutMillis: Int?,
    progress: ((Float) -> Unit)? = null
): SyncLockCommandResult {
    
    val cts = CancellationTokenSource()
    
    // The source goes to the suspension helper and its token to the operation, so both share one
    // cancellation.
    val promise=
        Async.switchToScheduler(asyncScheduler, asyncScheduler, Func {
        // A null progress passes null rather than an empty callback.
        this@unbindLockOnline.unbindLockOnlineAsync(
            lock,
            timeoutMillis,
            progress?.let { callback -> Action1<Float> { callback(it) } },
            cts.token)
    })

    // Leaving here early, for example on cancellation, while the promise has no result yet means
    // waiting non-cancellably for the operation to end. Callers never resume while the lock
    // operation is still running.
    try { return suspendCoroutineWithPromise(promise, cts) }
    finally { if (promise.result == null) withContext(NonCancellable) { promise.awaitPromise() } }
}

suspend fun CommandExecutionFacade.upgradeFirmware(
    lock: TlcpConnection,
    firmwarePackage: FirmwarePackage,
    firstChunkIdx: Int,
    progress: ((CommandExecutionFacade.FirmwareUpgradeProgress) -> Void?)? = null
): Void? {
    
    val cts = CancellationTokenSource()
    
    val promise=
        Async.switchToScheduler(asyncScheduler, asyncScheduler, Func {
        this@upgradeFirmware.upgradeFirmware(
            lock,
            firmwarePackage,
            firstChunkIdx,
            progress?.let { callback -> Action1<CommandExecutionFacade.FirmwareUpgradeProgress> { callback(it) } },
            cts.token)
    })

    // Same wait-for-completion rule as the unbind wrapper.
    try { return suspendCoroutineWithPromise(promise, cts) }
    finally { if (promise.result == null) withContext(NonCancellable) { promise.awaitPromise() } }
}

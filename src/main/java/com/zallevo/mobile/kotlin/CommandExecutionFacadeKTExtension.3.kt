package com.zallevo.mobile.kotlin

import com.zallevo.mobile.concurrent.Async
import com.zallevo.mobile.concurrent.CancellationTokenSource
import com.zallevo.mobile.manager.CommandExecutionFacade
import com.zallevo.mobile.model.CommandResult
import com.zallevo.mobile.model.SyncLockCommandResult
import com.zallevo.mobile.tlcp.TlcpConnection
import com.zallevo.mobile.utils.Action1
import net.dalsalix.mc.concurrent.asyncScheduler
import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise

// Suspending helpers that sync a lock through the offline and online command paths.

suspend fun CommandExecutionFacade.syncLockOffline(lock: TlcpConnection): CommandResult.CommandResultCode {
    // A fresh source per call: its token goes to the sync call and the source to
    // suspendCoroutineWithPromise, so both share one cancellation.
    val cancellationTokenSource = CancellationTokenSource();
    val scheduler = asyncScheduler;

    // asyncScheduler fills both scheduler arguments.
    val promise = Async.switchToScheduler(scheduler, scheduler) {
        syncLockOfflineAsync(
            lock, cancellationTokenSource.token
        )
    };

    return promise
        .suspendCoroutineWithPromise(cancellationTokenSource);
}

suspend fun CommandExecutionFacade.syncLockOnline(
    userId: String,
    lock: TlcpConnection,
    timeoutMillis: Int? = null,
    progress: ((progress: Float) -> Unit)?
): SyncLockCommandResult {
    val cancellationTokenSource = CancellationTokenSource();
    val scheduler = asyncScheduler;

    val promise = Async.switchToScheduler(scheduler, scheduler) {
        syncLockOnlineAsync(
            userId,
            lock,
            timeoutMillis,
            progress?.let { action -> Action1<Float> { action(it) } },
            cancellationTokenSource.token
        )
    };

    return promise
        .suspendCoroutineWithPromise(cancellationTokenSource);
}

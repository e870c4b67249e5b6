package com.zallevo.mobile.kotlin

import com.zallevo.mobile.manager.CommandExecutionFacade
import com.zallevo.mobile.model.SyncLockCommandResult
import com.zallevo.mobile.tlcp.TlcpConnection
import com.zallevo.mobile.utils.Action1
import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise
import net.dalsalix.mc.tlcp.model.RebindCommand

suspend fun CommandExecutionFacade.bindLock(userId: String,
                                            ownerId: String,
                                            lock: TlcpConnection,
                                            force: Boolean,
                                            timeoutMillis: Int? = null,
                                            progress: ((Float) -> Unit)? = null): SyncLockCommandResult {
    // A null progress callback is passed on as null instead of being wrapped, so bindLockAsync
    // then receives no Action1.
    return suspendCoroutineWithPromise { token ->
        bindLockAsync(userId, ownerId, lock, force, timeoutMillis, progress?.let { Action1<Float> { value -> it(value) } }, token)
    }
}

/**
 * Suspends until bindLockLocalAsync's promise completes, then returns its rebind response data.
 */
suspend fun CommandExecutionFacade.bindLockLocal(lock: TlcpConnection): RebindCommand.ResponseData {
    return suspendCoroutineWithPromise { token ->
        bindLockLocalAsync(lock, token)
    }
}

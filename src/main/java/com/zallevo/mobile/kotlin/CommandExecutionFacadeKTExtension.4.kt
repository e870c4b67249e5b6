package com.zallevo.mobile.kotlin

import com.zallevo.mobile.manager.CommandExecutionFacade
import com.zallevo.mobile.model.CommandResult
import com.zallevo.mobile.tlcp.TlcpConnection

import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise

/**
 * Suspends until triggerLockAsync's promise completes, handing it the token from cts.
 */
suspend fun CommandExecutionFacade.triggerLock(lock: TlcpConnection): CommandResult =
    suspendCoroutineWithPromise { cts ->
        this.triggerLockAsync(lock, cts.token)
    }

/**
 * Same bridging as triggerLock, for unbindLockLocalAsync.
 */
suspend fun CommandExecutionFacade.unbindLockLocal(lock: TlcpConnection): CommandResult =
    suspendCoroutineWithPromise { cts ->
        this.unbindLockLocalAsync(lock, cts.token)
    }

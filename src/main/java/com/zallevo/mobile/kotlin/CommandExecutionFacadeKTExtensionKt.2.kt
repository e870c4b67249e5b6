@file:JvmName("CommandExecutionFacadeKTExtensionKt")

package com.zallevo.mobile.kotlin

import com.zallevo.mobile.concurrent.Async
import com.zallevo.mobile.concurrent.CancellationTokenSource
import com.zallevo.mobile.manager.CommandExecutionFacade
import com.zallevo.mobile.model.CommandResult
import com.zallevo.mobile.tlcp.TlcpConnection
import com.zallevo.mobile.utils.Func
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import net.dalsalix.mc.concurrent.asyncScheduler
import net.dalsalix.mc.concurrent.awaitPromise
import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise
import net.dalsalix.mc.tlcp.model.Command

/**
 * Same as [CommandExecutionFacade.executeCustomCommandSimpleAsync]
 */
suspend fun CommandExecutionFacade.executeCustomCommandSimple(
        lock: TlcpConnection,
        asUnauthenticatedCommand: Boolean,
        manufacturerId: Int,
        customCommandId: Int,
        data: ByteArray?
): Void {
    // The same token goes to the facade call and to suspendCoroutineWithPromise, so both sides of
    // the bridge share one cancellation source.
    val cts = CancellationTokenSource()
    val scheduler = asyncScheduler
    // The facade call starts on asyncScheduler rather than on the calling coroutine's thread.
    val promise = Async.switchToScheduler(scheduler, scheduler, Func {
        return@Func this@executeCustomCommandSimple.executeCustomCommandSimpleAsync(
                lock,
                asUnauthenticatedCommand,
                manufacturerId,
                customCommandId,
                data,
                cts.token
        )
    })
    return try {
        suspendCoroutineWithPromise(promise, cts)
    } finally {
        // This also runs when the coroutine is cancelled. It keeps the function from returning or
        // rethrowing while the lock command is still in flight.
        if (promise.result == null) {
            // The promise has not completed yet: wait for it without being cancellable.
            withContext(NonCancellable) {
                promise.awaitPromise()
            }
        }
    }
}

/**
 * Same as [CommandExecutionFacade.executeStandardCommandAsync]
 */
suspend fun CommandExecutionFacade.executeStandardCommand(
        lock: TlcpConnection,
        command: Command
): CommandResult {
    val cts = CancellationTokenSource()
    val scheduler = asyncScheduler
    val promise = Async.switchToScheduler(scheduler, scheduler, Func {
        return@Func this@executeStandardCommand.executeStandardCommandAsync(
                lock,
                command,
                cts.token
        )
    })
    return try {
        suspendCoroutineWithPromise(promise, cts)
    } finally {
        // On cancellation this also runs and holds the caller until the command on the lock has
        // finished.
        if (promise.result == null) {
            // The promise has not completed yet: wait for it without being cancellable.
            withContext(NonCancellable) {
                promise.awaitPromise()
            }
        }
    }
}

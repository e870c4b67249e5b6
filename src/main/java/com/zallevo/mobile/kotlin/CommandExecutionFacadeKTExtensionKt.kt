package com.zallevo.mobile.kotlin

import com.zallevo.mobile.concurrent.Async
import com.zallevo.mobile.concurrent.CancellationTokenSource
import com.zallevo.mobile.manager.CommandExecutionFacade
import com.zallevo.mobile.model.CommandResult
import com.zallevo.mobile.tlcp.TlcpConnection

import net.dalsalix.mc.concurrent.asyncScheduler
import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise

/**
 * Suspending wrapper around executeCustomCommandAsync. Each call makes its own token source, so
 * cancelling one call does not touch another.
 */
public suspend fun CommandExecutionFacade.executeCustomCommand(
    lock: TlcpConnection,
    asUnauthenticatedCommand: Boolean,
    manufacturerId: Int,
    customCommandId: Int,
    data: ByteArray
): CommandResult {
    // Its token goes to the command and the source itself to suspendCoroutineWithPromise, so both
    // refer to the same cancellation.
    val cancellationTokenSource = CancellationTokenSource()
    // Read once so both switchToScheduler arguments are the same scheduler instance.
    val scheduler = asyncScheduler
    return suspendCoroutineWithPromise(
        Async.switchToScheduler(
            scheduler,
            scheduler
        ) {
            executeCustomCommandAsync(
                lock,
                asUnauthenticatedCommand,
                manufacturerId,
                customCommandId,
                data,
                cancellationTokenSource.token
            )
        },
        cancellationTokenSource
    )
}

/**
 * Same pattern as executeCustomCommand, for the signed variant, which takes no
 * asUnauthenticatedCommand flag.
 */
public suspend fun CommandExecutionFacade.executeCustomCommandSigned(
    lock: TlcpConnection,
    manufacturerId: Int,
    customCommandId: Int,
    data: ByteArray
): CommandResult {
    val cancellationTokenSource = CancellationTokenSource()
    val scheduler = asyncScheduler
    return suspendCoroutineWithPromise(
        Async.switchToScheduler(
            scheduler,
            scheduler
        ) {
            executeCustomCommandSignedAsync(
                lock,
                manufacturerId,
                customCommandId,
                data,
                cancellationTokenSource.token
            )
        },
        cancellationTokenSource
    )
}
